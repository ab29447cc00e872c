/*
 * Checked exception with no fields, messages or constructors of its own.
 */
package exception;

public class CliException extends Exception {}
