// Stand-in for WebSphere Portal: the identification service (JNDI portal:service/Identification). Not IBM's code.
package websphere.standin;

import com.ibm.portal.ObjectID;
import com.ibm.portal.identification.Identification;
import com.ibm.portal.serialize.SerializationException;

/** Serial forms are &lt;kind&gt;:&lt;name&gt; (page:Home, window:w1, segment:user). */
public class StandinIdentification implements Identification {

	public String serialize(ObjectID id) throws SerializationException {
		if (!(id instanceof StandinObjectID)) {
			throw new SerializationException("not a stand-in object id: " + id);
		}
		return id.toString();
	}

	public ObjectID deserialize(String serialForm) throws SerializationException {
		return StandinObjectID.parse(serialForm);
	}
}
