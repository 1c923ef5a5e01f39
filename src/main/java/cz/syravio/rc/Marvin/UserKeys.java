/*
 * A list of UserKey objects; each key adds itself on construction.
 */
package cz.syravio.rc.Marvin;

import java.util.ArrayList;

public class UserKeys extends ArrayList<UserKey> {
	private static final long serialVersionUID = 1L;

}
