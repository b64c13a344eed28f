// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.identification;

import com.ibm.portal.ObjectID;
import com.ibm.portal.serialize.SerializationException;

/** Turns ObjectIDs into strings and back (JNDI name portal:service/Identification). */
public interface Identification {

	String serialize(ObjectID id) throws SerializationException;

	ObjectID deserialize(String serialForm) throws SerializationException;
}
