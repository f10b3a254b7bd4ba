/*
 * Named group holding, in order, the labels of the fields listed under it.
 */
package utilities;

import java.util.ArrayList;

public class GroupInfo {
	public String name;
	public ArrayList<String> labels=new ArrayList<String>();
	public GroupInfo(String name) {
		this.name=name;
	}
}
