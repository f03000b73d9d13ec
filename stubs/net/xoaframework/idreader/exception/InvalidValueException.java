// Stand-in for the XOA platform's exception for a reader configuration it refuses.
package net.xoaframework.idreader.exception;

public class InvalidValueException extends Exception {
}
