package com.cytanex.android.util;

/**
 * Mutable pair of a key string and a value string; either can be changed after construction.
 */
public class PrefKeyValue
{
	private String _key;
	private String _value;

	public PrefKeyValue(String key, String value)
	{
		_key = key;
		_value = value;
	}

	public String getKey()
	{
		return _key;
	}
	public void setKey(String key)
	{
		_key= key;
	}
	public String getValue() {
		return _value;
	}
	public void setValue(String value)
	{
		_value = value;
	}
}
