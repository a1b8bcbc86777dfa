/*
 * Stand-in for FilteredArrayAdapter of the tokenautocomplete library (com.tokenautocomplete), which no
 * registry here serves. Written from its caller (chat/ChatGroupContactAdapter): an ArrayAdapter whose
 * filter shows only the items that the subclass's keepObject keeps for the typed text.
 */
package com.tokenautocomplete;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public abstract class FilteredArrayAdapter<T> extends ArrayAdapter<T>
{
	private final List<T> mObjects;
	// The items shown since the last filtering; null until the filter has run.
	private List<T> mFiltered;

	public FilteredArrayAdapter(Context context, int resource, List<T> objects)
	{
		super(context, resource, objects);
		mObjects = objects;
	}

	protected abstract boolean keepObject(T obj, String mask);

	@Override
	public int getCount()
	{
		return mFiltered != null ? mFiltered.size() : super.getCount();
	}

	@Override
	public T getItem(int position)
	{
		return mFiltered != null ? mFiltered.get(position) : super.getItem(position);
	}

	@Override
	public Filter getFilter()
	{
		return new Filter()
		{
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				String mask = constraint == null ? "" : constraint.toString();
				ArrayList<T> kept = new ArrayList<T>();
				for (T obj : new ArrayList<T>(mObjects))
				{
					if (keepObject(obj, mask))
					{
						kept.add(obj);
					}
				}
				FilterResults results = new FilterResults();
				results.values = kept;
				results.count = kept.size();
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				mFiltered = (List<T>) results.values;
				notifyDataSetChanged();
			}
		};
	}
}
