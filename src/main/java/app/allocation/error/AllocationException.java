/*
 * Checked exception that the Allocator's methods declare they may throw.
 */
package app.allocation.error;

public class AllocationException extends Exception {

}
