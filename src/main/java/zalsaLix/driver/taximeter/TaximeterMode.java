/*
 * States of a Taximeter; each one starts in NO_GPS until GPS fixes or toggling move it on.
 */
package zalsaLix.driver.taximeter;

public enum TaximeterMode {
    NO_GPS, DISTANCE, LOW_SPEED, AWAIT_CLIENT
}
