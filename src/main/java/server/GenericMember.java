/*
 * Declares a self-typed contract: a name, a copy, writing to two stream types, and equality with
 * another T.
 */
package server;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class GenericMember<T extends GenericMember> {
	public abstract String getName();
	public abstract T copy();
	public abstract void write(DataOutputStream os) throws IOException;
	public abstract void write(VSDataOutputStream os);
	public abstract boolean isEqual(T other);
};
