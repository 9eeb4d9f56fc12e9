package app.arrays;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * <b>ViewHolderAdapter</b>
 * <p>Adapter to use with the {@link android.widget.AdapterView}<p>
 * <p>Subclasses extending the {@code ViewHolderAdapter<T>} are required
 * to implement these two functions:
 * <p>1. {@link #createViewHolder(View)} </p>
 * <p>2. {@link ViewHolder#bind(Object)}<p>
 * <p>See them as a mechanism to create and bind/update views after {@code LayoutInflater}
 * have inflated them from {@code R.layout.xxx}</p>
 * <p> In form of implementation such as:
 * <pre>
 *      public class MyAdapter extends ViewHolderAdapter<MyItem>{
 *
 *        ....
 *        ....
 *        @Override
 *        protected ViewHolder<MyItem> createViewHolder(View view) {
 *                 return new MyViewHolder(view);
 *        }
 *        ...
 *        ...
 *        private class MyViewHolder extends ViewHolderAdapter.ViewHolder<MyItem> {
 *
 *            TextView name;
 *            TextView description;
 *
 *            MyViewHolder(View v) {
 *                name = v.findViewById(R.id.name);
 *                description = v.findViewById(R.id.description);
 *            }
 *
 *            @Override
 *            protected void bind(MyItem item) {
 *                this.name.setText(item.getName());
 *                this.description.setText(item.getDescription());
 *            }
 *        }
 *      }
 * </pre>
 * <p>The<em>{@code ViewHolder<T>}</em> is a subclass to store reference to the views
 * to update the data via {@link ViewHolder#bind(Object)}</p>
 * <p>{@link ViewHolderAdapter#items} list that contains the items to be shown inside the
 * list-widget.</p>
 * @see android.widget.AdapterView
 */
public abstract class ViewHolderAdapter<T> extends BaseAdapter {

	private final List<T> items;
	private final int itemLayoutRes;

	private final LayoutInflater inflater;

	/**
	 * Called once per newly inflated row. The holder is stored as the row's tag and reused when
	 * the row is recycled.
	 */
	protected abstract ViewHolder<T> createViewHolder(View itemView);

	/**
	 * <b>ViewHolder</b>
	 * <p>Holds the views of one list item, stored as the item view's tag.</p>
	 * @param <T>
	 */
	static abstract public class ViewHolder<T> {
		protected ViewHolder() {}

		/**
		 * bind data
		 */
		protected abstract void bind(T item);
	}

	/**
	 * Copies the array into an ArrayList, since setItems clears and refills the list in place.
	 */
	protected ViewHolderAdapter(Context context, int itemLayoutRes, T[] items) {
		this(context, itemLayoutRes, new ArrayList<>(Arrays.asList(items)));
	}

	/**
	 * A non-null list is kept as given, so setItems clears and refills the caller's own list. A
	 * null list becomes an empty one.
	 */
	protected ViewHolderAdapter(Context context, int itemLayoutRes, List<T> items) {
		this.items = items == null ? new ArrayList<>(0) : items;
		this.itemLayoutRes = itemLayoutRes;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * The cast is unchecked, so only a tag that is not a ViewHolder at all gives null. A null tag
	 * also gives null.
	 */
	private ViewHolder<T> asViewHolder(Object object) {
		try {
			return (ViewHolder<T>)object;
		}catch (ClassCastException ex){ return null;}

	}

	/**
	 * Replaces the contents in place, then tells the view to redraw.
	 */
	public void setItems( T[] items) {
		this.items.clear();
		Collections.addAll(this.items, items);
		notifyDataSetChanged();
	}

	protected Context getContext() {
		return inflater.getContext();
	}

	protected List<T> getItems() { return items; }

	@Override
	public int getCount() { return items.size(); }

	@Override
	public T getItem(int i) { return items.get(i); }

	/**
	 * The position serves as the id, so ids shift when items are inserted or removed.
	 */
	@Override
	public long getItemId(int i) { return i; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder<T> holder;

		// Inflates without attaching to the parent: the AdapterView adds the row itself, while the
		// parent still supplies layout params.
		if (convertView == null) {
			convertView = inflater.inflate(itemLayoutRes, parent, false);
			holder = createViewHolder(convertView);
			convertView.setTag(holder);

		} else { holder = asViewHolder(convertView.getTag());}

		// A recycled row with no holder tag is returned unbound.
		if(holder != null) holder.bind(getItem(position));
		return convertView;
	}

}
