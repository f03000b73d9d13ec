// Stand-in for the XOA platform's system log: the names of its columns.
package net.xoaframework.audit;

public class SystemLog {

	public static String columnString() {
		return "Date,Time,Category,Event,User,Result";
	}
}
