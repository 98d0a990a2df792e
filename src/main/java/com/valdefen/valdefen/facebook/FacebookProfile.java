/*
 * Holds basic profile fields, filled directly or read from a JSON object.
 */
package com.valdefen.valdefen.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookProfile
{
	public String id;

	public String name;

	public String email;

	public String gender;

	public FacebookProfile(String id, String name, String email, String gender)
	{
		super();
		this.id = id;
		this.name = name;
		this.email = email;
		this.gender = gender;
	}

	public FacebookProfile(JSONObject json)
	{
		try
		{
			// isNull is true for both absent keys and JSON null, so each missing field becomes
			// null instead of throwing.
			this.id = json.isNull("id") ? null : json.getString("id");
			this.email = json.isNull("email") ? null : json.getString("email");
			this.name = json.isNull("name") ? null : json.getString("name");
			this.gender = json.isNull("gender") ? null : json.getString("gender");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

}
