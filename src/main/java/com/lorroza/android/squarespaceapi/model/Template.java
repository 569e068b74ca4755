package com.lorroza.android.squarespaceapi.model;

/**
 * A website template offered at signup. Nothing reads its fields.
 */
public class Template {
}
