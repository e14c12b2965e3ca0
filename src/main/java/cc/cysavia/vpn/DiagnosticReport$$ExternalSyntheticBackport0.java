/*
 * Declares an empty public final class with no members.
 */
package cc.cysavia.vpn;

public final class DiagnosticReport$$ExternalSyntheticBackport0 {}
