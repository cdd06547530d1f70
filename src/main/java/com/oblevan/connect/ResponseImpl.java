/*
 * Parses a command's JSON answer once, in the constructor, into an API version, a list of work
 * items and an optional exception, then only serves reads. apiVersion is required, while missing
 * workItems, fields or exception leave the response empty or free of exceptions. Work items keep
 * their JSON order, and an item's fields are sorted by name. A server-reported exception becomes
 * an instance of the named class in com.oblevan.api.response.
 */
package com.oblevan.connect;

import com.oblevan.api.VersionNumber;
import com.oblevan.api.response.APIException;
import com.oblevan.api.response.Field;
import com.oblevan.api.response.Response;
import com.oblevan.api.response.WorkItem;
import com.oblevan.api.response.WorkItemIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import mks.util.ObjectCreationFailedException;
import mks.util.ObjectCreator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A command's response, read from the JSON that the server answers with. Its work items and
 * their fields are the nested classes.
 */
final class ResponseImpl implements Response
{
	private final VersionNumber apiVersion;
	private final List<WorkItem> workItems = new ArrayList<WorkItem>();
	private APIException apiException;

	ResponseImpl(String body)
	{
		// A body that is not JSON, or that lacks apiVersion, throws JSONException, which is
		// unchecked.
		JSONObject json = new JSONObject(body);
		// For example, "4.16" reads as major 4 and minor 16.
		apiVersion = new VersionNumber(json.getString("apiVersion"));
		JSONArray items = json.optJSONArray("workItems");
		// The null test sits in the loop condition, so a missing array just skips the loop.
		for (int i = 0; items != null && i < items.length(); i++)
		{
			JSONObject item = items.getJSONObject(i);
			workItems.add(new Item(item.getString("id"), item.optJSONObject("fields")));
		}
		JSONObject exception = json.optJSONObject("exception");
		if (exception != null)
		{
			// Inside an exception object "class" is required, and getString throws when it is
			// absent.
			apiException = createException(exception.getString("class"), exception.optString("message"));
		}
	}

	/**
	 * Makes the exception that the server names, relative to com.oblevan.api.response; a plain
	 * APIException when there is no such class.
	 */
	private static APIException createException(String className, String message)
	{
		try
		{
			// The name is relative; for example, "InterruptedException" becomes
			// com.oblevan.api.response.InterruptedException, built with the message as its one
			// argument.
			return (APIException) ObjectCreator.getInstance().createObject("com.oblevan.api.response." + className,
					new Object[] {message});
		}
		catch (ObjectCreationFailedException e)
		{
			// A class that cannot be created still yields an exception that carries the server's
			// message.
			return new APIException(message);
		}
	}

	public APIException getAPIException()
	{
		return apiException;
	}

	public VersionNumber getAPIVersion()
	{
		return apiVersion;
	}

	/**
	 * Wraps a fresh iterator on each call, so every caller starts at the first item.
	 */
	public WorkItemIterator getWorkItems()
	{
		final Iterator<WorkItem> items = workItems.iterator();
		return new WorkItemIterator()
		{
			public boolean hasNext()
			{
				return items.hasNext();
			}

			public WorkItem next()
			{
				return items.next();
			}
		};
	}

	/**
	 * Searches in order, so with duplicate ids the first in JSON order is returned.
	 */
	public WorkItem getWorkItem(String id)
	{
		for (WorkItem item : workItems)
		{
			if (item.getId().equals(id))
			{
				return item;
			}
		}
		throw new NoSuchElementException("No work item " + id);
	}

	private static final class Item implements WorkItem
	{
		private final String id;
		/**
		 * A TreeMap keeps the fields sorted by name, the order that getFields returns.
		 */
		private final Map<String, Field> fields = new TreeMap<String, Field>();

		Item(String id, JSONObject json)
		{
			this.id = id;
			if (json != null)
			{
				for (String name : json.keySet())
				{
					// Values that are not strings are stored as their JSON text; for example, the
					// number 5 becomes "5".
					fields.put(name, new Value(name, json.optString(name)));
				}
			}
		}

		public String getId()
		{
			return id;
		}

		/**
		 * Throws for a missing name rather than returning null.
		 */
		public Field getField(String name)
		{
			Field field = fields.get(name);
			if (field == null)
			{
				throw new NoSuchElementException("No field " + name);
			}
			return field;
		}

		public Iterator<Field> getFields()
		{
			return fields.values().iterator();
		}
	}

	private static final class Value implements Field
	{
		private final String name;
		private final String value;

		Value(String name, String value)
		{
			this.name = name;
			this.value = value;
		}

		public String getName()
		{
			return name;
		}

		public String getValueAsString()
		{
			return value;
		}
	}
}
