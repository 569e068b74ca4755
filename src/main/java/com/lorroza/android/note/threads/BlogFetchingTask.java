/*
 * Fetches a site's blogs off the main thread, replaces the locally stored blogs for that website
 * with them, and reports the outcome to a Callbacks listener. doInBackground returns null on any
 * exception or on an empty fetch, and onPostExecute turns that null into onFail and any list into
 * onSuccess.
 */
package com.lorroza.android.note.threads;

import android.os.AsyncTask;

import com.lorroza.android.note.db.dao.BlogDao;
import com.lorroza.android.note.db.dao.DaoDepot;
import com.lorroza.android.note.db.model.Blog;
import com.lorroza.android.note.external.ExternalDepot;
import com.lorroza.android.note.service.SquarespaceService;
import com.lorroza.android.squarespaceapi.ContentClient;
import com.lorroza.android.squarespaceapi.model.ContentCollection;

import java.util.ArrayList;
import java.util.List;

public class BlogFetchingTask extends AsyncTask<Void, Void, List<Blog>> {

  public interface Callbacks {
    public void onFail();
    public void onSuccess(List<Blog> blogs);
  }

  private Callbacks listener;
  private SquarespaceService service;
  private BlogDao blogDao = DaoDepot.get().getBlogDao();

  public BlogFetchingTask(SquarespaceService service, Callbacks listener) {
    this.service = service;
    this.listener = listener;
  }

  @Override
  protected List<Blog> doInBackground(Void... params) {
    ContentClient client = ExternalDepot.get().getContentClient();

    String websiteIdentifier = this.service.getWebsiteName();
    String websiteId = this.service.getWebsiteId();
    List<Blog> blogs = new ArrayList<Blog>();
    try {
      List<ContentCollection> contentCollections = client.getBlogs(websiteIdentifier);
      if (isCancelled()) {
        // After cancel, AsyncTask calls onCancelled rather than onPostExecute, so this early empty
        // list reaches no callback and the stored blogs are left untouched.
        return blogs;
      }

      // An empty fetch returns null before any delete, so the website's existing rows are kept.
      if (contentCollections.size() > 0) {
        // The old rows are removed before the inserts, so afterwards the website's rows are the
        // fetched ones.
        blogDao.deleteByWebsiteId(websiteId);

        for (ContentCollection collection : contentCollections) {
          Blog blog = Blog.create(collection);

          blog.setWebsiteId(websiteId);

          blogDao.insert(blog);
          blogs.add(blog);
        }
      } else {
        return null;
      }
    } catch (Exception e) {
      return null;
    }
    return blogs;
  }

  @Override
  protected void onPostExecute(List<Blog> blogs) {
    if (blogs == null) {
      listener.onFail();
    } else {
      listener.onSuccess(blogs);
    }
  }
}
