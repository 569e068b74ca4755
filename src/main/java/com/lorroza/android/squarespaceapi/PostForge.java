package com.lorroza.android.squarespaceapi;

import android.content.Context;
import android.content.res.Resources;

import com.lorroza.android.commons.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Renders the body of a blog post from the raw templates. The result is the text of a JSON
 * object, so the text given must already be JSON-escaped.
 *
 * post_template holds {{image}} and {{body}}; post_body_template holds {{text}};
 * post_image_template holds {{imageId}}, the content item id of the uploaded image; without an
 * image, post_empty_image_template fills {{image}}.
 */
public class PostForge {

    private static PostForge instance;

    private final String postTemplate;
    private final String bodyTemplate;
    private final String imageTemplate;
    private final String emptyImageTemplate;

    /**
     * Reads the templates once. Must run before the first get(), e.g. when the application starts.
     */
    public static void initialize(Context context) {
        instance = new PostForge(context.getResources());
    }

    public static PostForge get() {
        return instance;
    }

    private PostForge(Resources resources) {
        postTemplate = read(resources, R.raw.post_template);
        bodyTemplate = read(resources, R.raw.post_body_template);
        imageTemplate = read(resources, R.raw.post_image_template);
        emptyImageTemplate = read(resources, R.raw.post_empty_image_template);
    }

    public String renderBody(String text) {
        return render(emptyImageTemplate, text);
    }

    public String renderBody(String text, String imageId) {
        return render(imageTemplate.replace("{{imageId}}", imageId), text);
    }

    /**
     * The text goes in last, so a placeholder written in the note is left as it is.
     */
    private String render(String image, String text) {
        return postTemplate
                .replace("{{image}}", image)
                .replace("{{body}}", bodyTemplate.replace("{{text}}", text));
    }

    /**
     * The surrounding white space, such as the file's last line break, is dropped: a line break
     * may not stand inside a JSON string.
     */
    private static String read(Resources resources, int id) {
        InputStream in = resources.openRawResource(id);
        try {
            return IoUtils.asString(in).trim();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IoUtils.close(in);
        }
    }
}
