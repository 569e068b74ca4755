package com.lorroza.android.squarespaceapi;

import android.text.TextUtils;

import com.lorroza.android.squarespaceapi.model.ContentCollection;
import com.lorroza.android.squarespaceapi.model.JobStatus;
import com.lorroza.android.squarespaceapi.model.PageResponse;
import com.lorroza.android.squarespaceapi.model.UploadImageJob;
import com.lorroza.android.squarespaceapi.requests.ImageFileUploadRequest;
import com.lorroza.android.squarespaceapi.requests.MainImageFileUploadRequest;
import com.lorroza.android.squarespaceapi.responses.GetBlogsResponse;
import com.lorroza.android.squarespaceapi.utils.ImageResolutionTooLargeException;
import com.lorroza.android.squarespaceapi.utils.ImageSizeTooLargeException;
import com.lorroza.android.squarespaceapi.utils.ImageSizeTooSmallException;
import com.lorroza.android.squarespaceapi.utils.ImageTypeNotSupportedException;
import com.lorroza.android.squarespaceapi.utils.ImageUploadUtils;

import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Each call resolves the Api for the given site or owner identifier and sends it through
 * SquarespaceClient.hitApi with that same identifier. It then returns the parsed body as it came
 * back.
 */
public class ContentClient {
    private final SquarespaceClient squarespaceClient;

    ContentClient(Retrofitter retrofitter) {
        this.squarespaceClient = new SquarespaceClient(retrofitter);
    }

    /**
     * Copies a collection when given the collection id.
     * @param owner
     * @param id
     * @return the collection that was copied
     * @throws SquarespaceAuthException
     */
    public ContentCollection copyCollection(String owner, String id) throws SquarespaceAuthException {
        // The literal true is passed to the endpoint as given.
        Call<ContentCollection> call = getApiForIdentifier(owner).copyCollection(id, true);
        Response<ContentCollection> response = squarespaceClient.hitApi(call, owner);
        return response.body();
    }

    /**
     * Returns the blogs that the user has.
     * @param domain - site id
     * @throws SquarespaceAuthException
     */
    public List<ContentCollection> getBlogs(String domain) throws SquarespaceAuthException {
        Api api = getApiForIdentifier(domain);
        Call<GetBlogsResponse> call = api.getBlogs();
        Response<GetBlogsResponse> response = squarespaceClient.hitApi(call, domain);
        // Unlike the other getters, this one dereferences the body, so it needs a body to be
        // present rather than passing it on.
        return response.body().getBlogs();
    }

    /**
     * Gets a RawItem with the given itemId.
     *
     * @param domain
     * @param collectionId
     * @param itemId
     * @return RawItem
     * @throws SquarespaceAuthException
     */
    public RawItem getRawItem(String domain, String collectionId, String itemId) throws SquarespaceAuthException {
        Api api = getApiForIdentifier(domain);
        Call<RawItem> call = api.getContentItem(collectionId, itemId);
        Response<RawItem> response = squarespaceClient.hitApi(call, domain);
        return response.body();
    }

    /**
     * Gets a list of ContentItems in a collection in a site
     * @param site
     * @param collectionId
     * @param workflowState
     * @throws SquarespaceAuthException
     */
    public PageResponse<RawItem> getContentItems(String site, String collectionId, int workflowState,
                                                 RangePager pager) throws SquarespaceAuthException {
        // The single int is boxed into a one-element list, so both overloads share one request
        // path.
        return getContentItems(site, collectionId, Arrays.asList(workflowState), pager);
    }

    /**
     * Gets a list of ContentItem with the specified workflowStates in a collection in a site
     * @param site
     * @param collectionId
     * @param workflowStates
     * @throws SquarespaceAuthException
     */
    public PageResponse<RawItem> getContentItems(String site, String collectionId, List<Integer> workflowStates,
                                                 RangePager pager) throws SquarespaceAuthException {
        List<NameValuePair> paramsList = SquarespaceRequestBuilder.newGetItemsParams(collectionId, workflowStates, pager);

        Api api = getApiForIdentifier(site);
        // The pairs become a map, so if two pairs share a name only the last value is sent.
        Call<PageResponse<RawItem>> call = api.getContentItems(collectionId, asMap(paramsList));
        Response<PageResponse<RawItem>> response = squarespaceClient.hitApi(call, site);
        return response.body();
    }

    /**
     * Allows you to supply in a RawItem and saves it to whichever website the user picked.
     * It handles creating a new post and updating a post.  The rawItem must have a filled out
     * Item objet with the appropriate collectionId.
     * @param domain
     * @param rawItem
     * @throws SquarespaceAuthException
     */
    public RawItem saveContentItem(String domain, RawItem rawItem) throws SquarespaceAuthException {
        // The body is built once and used for either a create or an update.
        RequestBody requestBody = SquarespaceRequestBuilder.buildNewSaveRequestBodyFromRawItem(rawItem);
        Api api = getApiForIdentifier(domain);
        Call<RawItem> call;
        // A null item id means the item has never been saved, so it is created; otherwise it is
        // updated by id. Both branches need getItem() to be non-null and to carry the
        // collectionId.
        if (rawItem.getItem().getId() == null) {
            call = api.saveContentItem(rawItem.getItem().getCollectionId(), requestBody);
        } else {
            call = api.updateContentItem(rawItem.getItem().getCollectionId(), rawItem.getItem().getId(), requestBody);
        }
        Response<RawItem> response = squarespaceClient.hitApi(call, domain);
        return response.body();
    }

    /**
     * Uploads an image whose data is held in memory.
     */
    public SquarespaceImage uploadImage(String domain, ImageUploadRequest imageUploadRequest)
            throws SquarespaceAuthException {
        // The MIME type is guessed from the filename extension alone. The byte content is never
        // inspected.
        String mimeType = URLConnection.guessContentTypeFromName(imageUploadRequest.getFilename());
        Api api = getApiForIdentifier(domain);
        NotifyingTypedMediaOutput requestBodyMedia = new NotifyingTypedMediaOutput(mimeType, imageUploadRequest);
        MultipartBody.Part file = MultipartBody.Part.createFormData("Filedata", imageUploadRequest.getFilename(), requestBodyMedia);
        // The declared size is the in-memory array length, which matches
        // NotifyingTypedMediaOutput.contentLength().
        Call<SquarespaceImage> call = api.uploadImage(true,
                "image",
                imageUploadRequest.getCollectionId(),
                imageUploadRequest.getItemId(),
                false, 2,
                imageUploadRequest.getFilename(),
                imageUploadRequest.getData().length,
                file);
        Response<SquarespaceImage> uploadImageResponse = squarespaceClient.hitApi(call, domain);
        return uploadImageResponse.body();
    }

    /**
     * Use this to upload an image using a File using an InputStream and not loaded
     * in memory
     * @param domain
     * @param imageFileUploadRequest
     *
     * @return a SquarespaceImage
     *
     * @throws SquarespaceAuthException
     */
    public SquarespaceImage uploadImageFile(String domain, ImageFileUploadRequest imageFileUploadRequest)
            throws SquarespaceAuthException, ImageResolutionTooLargeException, ImageTypeNotSupportedException,
            ImageSizeTooLargeException, ImageSizeTooSmallException {
        // Validation runs before any request is built, so a rejected image throws one of the
        // Image* exceptions and nothing is sent.
        MultipartBody.Part file = validateImageAndGetFilePart(imageFileUploadRequest);

        Api api = getApiForIdentifier(domain);
        // The collection and item ids are sent as null here, while uploadMainImageFile passes the
        // request's own values. Everything else matches.
        Call<SquarespaceImage> call = api.uploadImage(true,
                "image",
                null,
                null,
                false, 2,
                imageFileUploadRequest.getFileName(),
                imageFileUploadRequest.getFileSize(),
                file);
        Response<SquarespaceImage> uploadImageResponse = squarespaceClient.hitApi(call, domain);

        return uploadImageResponse.body();
    }

    /**
     * Use this to upload an image using a File using an InputStream and not loaded
     * in memory.  This also handles attaching images.(3rd party uploads)
     * @param domain
     * @param mainImageFileUploadRequest
     *
     * @return a SquarespaceImage
     *
     * @throws SquarespaceAuthException
     */

    public SquarespaceImage uploadMainImageFile(String domain,
                                                MainImageFileUploadRequest mainImageFileUploadRequest)
            throws SquarespaceAuthException, ImageResolutionTooLargeException, ImageTypeNotSupportedException,
            ImageSizeTooLargeException, ImageSizeTooSmallException {
        MultipartBody.Part file = validateImageAndGetFilePart(mainImageFileUploadRequest);

        Api api = getApiForIdentifier(domain);
        Call<SquarespaceImage> call = api.uploadImage(true,
                "image",
                mainImageFileUploadRequest.getCollectionId(),
                mainImageFileUploadRequest.getItemId(),
                false, 2,
                mainImageFileUploadRequest.getFileName(),
                mainImageFileUploadRequest.getFileSize(),
                file);
        Response<SquarespaceImage> uploadImageResponse = squarespaceClient.hitApi(call, domain);
        return uploadImageResponse.body();
    }

    /**
     * This is shared by both file uploads. The body streams from the file only when OkHttp writes
     * it, so the file must stay readable until the request is sent.
     */
    private MultipartBody.Part validateImageAndGetFilePart(ImageFileUploadRequest imageFileUploadRequest) throws
            ImageResolutionTooLargeException, ImageTypeNotSupportedException,
            ImageSizeTooLargeException, ImageSizeTooSmallException {
        ImageUploadUtils.validateImageForUpload(imageFileUploadRequest);
        String mimeType = URLConnection.guessContentTypeFromName(imageFileUploadRequest.getFileName());
        NotifyingStreamedTypedMediaOutput requestBodyMedia = new NotifyingStreamedTypedMediaOutput(mimeType, imageFileUploadRequest);
        // The form field name "Filedata" is the same one the in-memory upload uses.
        return MultipartBody.Part.createFormData("Filedata", imageFileUploadRequest.getFileName(), requestBodyMedia);
    }

    /**
     * Gets the JobStatus from a jobId.  It's used to see if the provided job is still running on the server.
     * @param jobId
     * @return a JobStatus
     * @throws SquarespaceAuthException
     */
    public JobStatus getJobProgress(String domain, String jobId) throws SquarespaceAuthException {
        // Only one id is asked for, yet get(0) still needs the server to return at least one job.
        // An empty list throws IndexOutOfBoundsException.
        return getJobsProgress(domain, Collections.singleton(jobId)).get(0).getStatus();
    }

    /**
     * Gets the upload jobs for the given job ids.
     * @param ids
     * @return the jobs reported by the server
     * @throws SquarespaceAuthException
     */
    public List<UploadImageJob> getJobsProgress(String domain, Set<String> ids)
            throws SquarespaceAuthException {
        Api api = getApiForIdentifier(domain);

        // The ids are sent as one comma-separated value, e.g. {"a","b"} becomes "a,b". The order
        // follows the Set's iteration order. An empty set sends an empty string.
        Call<List<UploadImageJob>> call = api.getJobProgress(TextUtils.join(",", ids));

        Response<List<UploadImageJob>> response = squarespaceClient.hitApi(call, domain);
        return response.body();
    }


    // region helper methods

    private Api getApiForIdentifier(String identifier) {
        return this.squarespaceClient.getApi(identifier, Api.class);
    }

    /**
     * Later pairs overwrite earlier ones with the same name. Null values are kept, because HashMap
     * accepts them.
     */
    private static Map<String, String> asMap(List<NameValuePair> pairs) {
        Map<String, String> result = new HashMap<String, String>();
        for (NameValuePair pair : pairs) {
            result.put(pair.getName(), pair.getValue());
        }
        return result;
    }

    // endregion
}
