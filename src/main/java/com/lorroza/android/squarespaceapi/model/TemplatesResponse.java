/*
 * Gson reads the "results" array of a templates reply into this list.
 */
package com.lorroza.android.squarespaceapi.model;

import java.util.List;

public class TemplatesResponse {

    public List<Template> results;
}
