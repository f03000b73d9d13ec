/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package dataStorage;

public class ReaderManager {
}
