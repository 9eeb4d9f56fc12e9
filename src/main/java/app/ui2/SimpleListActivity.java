/*
 * Provides a list screen on top of BaseActivity; the content must contain a ListView with id
 * android.R.id.list, which is looked up again on every content change. Item clicks pass through a
 * listener field to onListItemClick, which subclasses override. When no content was set,
 * ensureList installs the platform list_content layout, and the resulting onContentChanged call
 * sets listView, so getListView, setListAdapter and state restore work without a prior
 * setContentView.
 */
package app.ui2;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A variation on ListActivity built on {@link BaseActivity}.
 */
public abstract class SimpleListActivity<T extends ListAdapter> extends BaseActivity {

  private final Handler handler = new Handler();
  private  boolean contentLoaded = false;

  private ListView listView;
  private T adapter;

  public T getListAdapter() { return adapter; }
  public ListView getListView() { ensureList(); return listView;}

  protected void onListItemClick(ListView l, View v, int position,long id) {}

  public void setListAdapter(T adapter) {
    synchronized (this) {
      ensureList();
      this.adapter = adapter;
      listView.setAdapter(adapter);
    }
  }

  @Override public void onContentChanged() {

    super.onContentChanged();
    View emptyView = findViewById(android.R.id.empty);
    listView = findViewById(android.R.id.list);

    if (listView == null) throw new RuntimeException(
      "Your content must have a ListView whose id attribute is " +
        "'android.R.id.list'");

    if (emptyView != null) { listView.setEmptyView(emptyView);}

    listView.setOnItemClickListener(itemClickListener);
    // On the second and later content changes, the kept adapter is attached to the newly found
    // ListView; on the first change no adapter has been set yet.
    if (contentLoaded) {setListAdapter(adapter); }
    // Focusing runs later on the handler's thread instead of during the content change; onDestroy
    // removes it so it does not run after destruction.
    handler.post(refreshRunnable);
    contentLoaded = true;
  }


  @Override protected void onDestroy() {
    handler.removeCallbacks(refreshRunnable);
    super.onDestroy();
  }

  @Override protected void onRestoreInstanceState(Bundle state) {
    ensureList(); super.onRestoreInstanceState(state);
  }

  private final Runnable refreshRunnable = new Runnable() { @Override public void run() {
    focusList();}};

  private void focusList() { listView.focusableViewAvailable(listView); }

  private void dispatchItemClick( final AdapterView<?> adapterView,View view,int position, long id) {
    onListItemClick((ListView) adapterView, view, position, id); }

  private final AdapterView.OnItemClickListener itemClickListener = (adapterView, view, i, l) -> dispatchItemClick(adapterView, view, i, l);

  private void ensureList() { if ( listView != null) return; setContentView(android.R.layout.list_content); }


}
