/*
 * Stand-in for inria.net.lrmp.LrmpEntity of the INRIA LRMP library, which no registry serves.
 * Written from its one caller (connection.MulticastConnection): a member of the group, known by id.
 */
package inria.net.lrmp;

public class LrmpEntity {
	int id;

	LrmpEntity(int id) {
		this.id = id;
	}

	public int getID() {
		return id;
	}

	public boolean equals(Object o) {
		return o instanceof LrmpEntity && ((LrmpEntity) o).id == id;
	}

	public int hashCode() {
		return id;
	}

	public String toString() {
		return Integer.toHexString(id);
	}
}
