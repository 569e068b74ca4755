/*
 * Picks the title or file name a note carries on each service. build() sends email and Evernote
 * services through their own option switches, which fall back to a fixed image subject when the
 * note has no text. For every other service it turns the text into a slug, optionally prefixed
 * with the current date. Option values the switches don't list produce an empty string.
 */
package com.lorroza.android.note.business;

import android.text.TextUtils;

import com.lorroza.android.note.db.model.Note;
import com.lorroza.android.note.service.EmailService;
import com.lorroza.android.note.service.EvernoteService;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.service.ServiceType;
import com.lorroza.android.note.util.Utils;

public class NoteSubjectBuilder {

    private static NoteSubjectBuilder instance;

    private static final String IMAGE_FROM_NOTE_SUBJECT = "Image from NOTE";

    private ServiceDepot serviceDepot;

    private NoteSubjectBuilder() {
        this.serviceDepot = ServiceDepot.getInstance();
    }


    public static synchronized NoteSubjectBuilder getInstance() {
        if (instance == null) {
            instance = new NoteSubjectBuilder();
        }
        return instance;
    }


    public String build(Note note, Service service) {
        StringBuilder sb = new StringBuilder();
        // The date prefix sits in sb, which only the slug branch returns. Email and Evernote
        // subjects are built in separate builders and never carry it.
        if (serviceDepot.getFilenameDate(service)) {
            sb.append(Utils.getCurrentFormattedDateForFilename());
            sb.append("-");
        }

        String subject;
        if (service.getServiceType() == ServiceType.EMAIL) {
            subject = getSubjectForEmail(note, service);

        } else if (service.getServiceType() == ServiceType.EVERNOTE) {
            subject = getSubjectForEvernote(note, service);

        } else {
            // Evernote and email services use their own method to set the subject, other 
            // services just use the content.
            if (TextUtils.isEmpty(note.getContent())) {
                // A note with no text still gets a non-empty slug, made from the fixed subject.
                sb.append(Utils.toSlug(IMAGE_FROM_NOTE_SUBJECT));
            } else {
                sb.append(Utils.toSlug(note.getContent()));
            }
            subject = sb.toString();
        }

        return subject;
    }


    private String getSubjectForEmail(Note note, Service service) {
        EmailService emailService = (EmailService) service;
        StringBuilder sb = new StringBuilder();
        // 0 gives the custom prefix, a space and an excerpt; 1 gives the excerpt only; 2 gives the
        // whole text on one line, with newlines turned into spaces. 3 or any other value gives an
        // empty subject, even when the note has text.
        switch (emailService.getSubjectLineOption()) {
        case 0:
            if (TextUtils.isEmpty(note.getContent())) {
                sb.append(IMAGE_FROM_NOTE_SUBJECT);

            } else {
                sb.append(emailService.getCustomPrefix());
                sb.append(" ");
                sb.append(Utils.excerpt(note.getContent()));
            }
            break;
        case 1:
            if (TextUtils.isEmpty(note.getContent())) {
                sb.append(IMAGE_FROM_NOTE_SUBJECT);

            } else {
                sb.append(Utils.excerpt(note.getContent()));
            }
            break;
        case 2:
            if (TextUtils.isEmpty(note.getContent())) {
                sb.append(IMAGE_FROM_NOTE_SUBJECT);

            } else {
                sb.append(note.getContent().replace("\n", " "));
            }
            break;
        case 3:
            break;
        default:
            break;
        }
        return sb.toString();
    }


    private String getSubjectForEvernote(Note note, Service service) {
        EvernoteService evernoteService = (EvernoteService) service;
        StringBuilder sb = new StringBuilder();
        // 0 gives the custom title; when that is empty, a fixed title is chosen by whether the
        // note has text. 1 gives an excerpt; 2 gives excerpt called with 255; any other value
        // gives an empty title.
        switch (evernoteService.getCustomTitleOption()) {
        case 0:
            String customTitle = evernoteService.getCustomTitle();
            if (TextUtils.isEmpty(customTitle)) {
                if (TextUtils.isEmpty(note.getContent())) {
                    sb.append(IMAGE_FROM_NOTE_SUBJECT);
                } else {
                    sb.append("Squarespace Note");
                }
            } else {
                sb.append(evernoteService.getCustomTitle());
            }
            break;
        case 1:
            if (TextUtils.isEmpty(note.getContent())) {
                sb.append(IMAGE_FROM_NOTE_SUBJECT);
            } else {
                sb.append(Utils.excerpt(note.getContent()));
            }
            break;
        case 2:
            if (TextUtils.isEmpty(note.getContent())) {
                sb.append(IMAGE_FROM_NOTE_SUBJECT);

            } else {
                sb.append(Utils.excerpt(note.getContent(), 255));
            }
            break;
        default:
            break;
        }
        return sb.toString();
    }

}
