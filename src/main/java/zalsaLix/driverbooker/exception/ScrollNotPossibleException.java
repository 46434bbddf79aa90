package zalsaLix.driverbooker.exception;

/**
 * Scrolling list not possible.
 */
public class ScrollNotPossibleException extends Exception {
}
