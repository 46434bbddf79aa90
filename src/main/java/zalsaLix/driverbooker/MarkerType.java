/*
 * Distinguishes the two marker kinds, taxi and client.
 */
package zalsaLix.driverbooker;

public enum MarkerType {
	Taxi,
	Client
}
