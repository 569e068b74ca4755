/*
 * Shows notes that failed to send, loaded from NoteDao.getUnsentNotes in onCreate, in a borderless
 * dialog. From there the user can retry all of them, delete one with a collapse animation, or tap
 * one to remove it from the store and hand it to Callbacks.onNoteSelected. After the first layout
 * the list height is capped to half the shorter screen side. The "THEME_CHANGED" extra turns off
 * the show and pause window animations, so a theme-driven recreation does not replay them. Each
 * dismissal posts a RefreshNotesEvent, clears the DIALOG extra and notifies the listener.
 */
package com.lorroza.android.note.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorroza.android.note.R;
import com.lorroza.android.note.business.NoteManager;
import com.lorroza.android.note.db.dao.DaoDepot;
import com.lorroza.android.note.db.dao.NoteDao;
import com.lorroza.android.note.db.model.Note;
import com.lorroza.android.note.otto.BusProvider;
import com.lorroza.android.note.otto.events.RefreshNotesEvent;
import com.lorroza.android.note.ui.util.VisualUtils;
import com.lorroza.android.note.util.NoteEventTracker;
import com.squareup.otto.Bus;

import java.util.List;

public class FailedNotesDialogFragment extends DialogFragment {

    public static final String DIALOG = "FAILED_NOTES_DIALOG";
    private NoteDao noteDao = DaoDepot.get().getNoteDao();
    private List<Note> failedNotes;
    private Callbacks listener;
    private ListView failedNotesList;
    private NoteManager noteManager = NoteManager.getInstance();
    /**
     * false when the activity was recreated for a theme change, so the show animation is not
     * applied in onStart.
     */
    private boolean doAnimate = true;
    private Bus bus = BusProvider.getBus();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doAnimate = !getActivity().getIntent().getBooleanExtra("THEME_CHANGED", false);

        // Loaded once; later deletions update this list and the store separately, and the adapter
        // reads the list directly.
        failedNotes = noteDao.getUnsentNotes();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Dialog_No_Border);
        View view = getActivity().getLayoutInflater().inflate(R.layout.failed_notes_dialog, null);
        dialog.setContentView(view);

        view.findViewById(R.id.failed_notes_try_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the count before sending, then dismisses, so onDismiss posts the refresh
                // event.
                NoteEventTracker.noteFailuresRetry(failedNotes.size());
                noteManager.sendAllUnsentNotes(getActivity());
                FailedNotesDialogFragment.this.dismiss();
            }
        });

        failedNotesList = (ListView) view.findViewById(R.id.failed_notes_list);
        FailedNotesAdapter adapter = new FailedNotesAdapter();
        failedNotesList.setAdapter(adapter);
        fixListViewHeight();
        return dialog;
    }

    /**
     * After the first layout, dismisses the dialog if no rows were laid out. Otherwise the height
     * is three rows' worth when fewer than 3 rows exist, or else the list's measured height,
     * capped at half the shorter screen side. Example: 80 px rows, 2 notes and a 1080x1920 screen
     * give min(240, 540) = 240.
     */
    private void fixListViewHeight() {
        if (failedNotesList.getViewTreeObserver() != null) {
            failedNotesList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed on the first callback so the height is fixed only once.
                    failedNotesList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    Point screenSize = new Point();
                    Display display = getDialog().getWindow().getWindowManager().getDefaultDisplay();

                    display.getSize(screenSize);
                    if (failedNotesList.getChildCount() == 0) {
                        // No notes left to show
                        dismiss();
                    } else {
                        int itemHeight = failedNotesList.getChildAt(0).getHeight();
                        int measuredHeight;
                        if (failedNotesList.getChildCount() < 3) {
                            measuredHeight = itemHeight * 3;
                        } else {
                            measuredHeight = failedNotesList.getMeasuredHeight();
                        }
                        failedNotesList.getLayoutParams().height = (int) Math.min(measuredHeight, Math.min(screenSize.x, screenSize.y) * .5);
                    }
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            if (doAnimate) {
                getDialog().getWindow().setWindowAnimations(R.style.DialogShowAnimation);
            }
            // Width and keyboard hiding are reapplied on every start, including after recreation.
            VisualUtils.applyWidthToDialog(getDialog(), getActivity());
            VisualUtils.hideKeyboard(failedNotesList, getActivity());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Point screenSize = new Point();
        // The screen size is read before super runs, then the list is re-capped to half of the new
        // shorter side using its current measured height.
        getDialog().getWindow().getWindowManager().getDefaultDisplay().getSize(screenSize);

        super.onConfigurationChanged(newConfig);
        failedNotesList.getLayoutParams().height = (int) Math.min(failedNotesList.getMeasuredHeight(), Math.min(screenSize.x, screenSize.y) * .5);
    }

    @Override
    public void onPause() {
        // During a theme-driven recreation the window animations are cleared, so the dialog does
        // not animate out while being torn down.
        boolean isRecreated = getActivity().getIntent().getBooleanExtra("THEME_CHANGED", false);
        if (isRecreated && getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(0);
        }
        super.onPause();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        bus.post(new RefreshNotesEvent());
        // The activity may already be gone when the dismissal happens during teardown, hence the
        // null check.
        if (getActivity() != null) {
            getActivity().getIntent().putExtra(DIALOG, false);
        }
        if (listener != null) listener.onDismissed();
    }

    public void setListener(Callbacks listener) {
        this.listener = listener;
    }

    public interface Callbacks {
        void onDismissed();

        void onNoteSelected(Note note);
    }

    /**
     * Backed directly by failedNotes, so removals from that list followed by notifyDataSetChanged
     * update the rows; every item id is 0.
     */
    class FailedNotesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return failedNotes.size();
        }

        @Override
        public Object getItem(int i) {
            return failedNotes.get(i);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int i, View v, ViewGroup viewGroup) {
            if (v == null) {
                v = getActivity().getLayoutInflater().inflate(R.layout.failed_notes_list_item, viewGroup, false);
                ViewHolder holder = new ViewHolder();
                holder.deleteNote = (ImageView) v.findViewById(R.id.failed_note_delete);
                holder.noteContent = (TextView) v.findViewById(R.id.failed_note_content);
                holder.imgAttachment = (ImageView) v.findViewById(R.id.failed_note_image_attachment);

                v.setTag(holder);
            } else {
                // A recycled row may have been hidden by removeView, so it is made visible again.
                v.setVisibility(View.VISIBLE);
            }

            final Note failedNote = failedNotes.get(i);
            ViewHolder holder = (ViewHolder) v.getTag();
            holder.noteContent.setText(failedNote.getContent());

            if (TextUtils.isEmpty(failedNote.getImage())) {
                holder.imgAttachment.setVisibility(View.GONE);
            } else {
                holder.imgAttachment.setVisibility(View.VISIBLE);
            }

            final View view = v;
            // Listeners are rebound on every call so a recycled row refers to the note now at this
            // position.
            holder.deleteNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    removeView(view, failedNote);
                }
            });

            // Deletes the note from the store before passing it on, then dismisses; without a
            // listener only the tracking event fires.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        noteDao.delete(failedNote);
                        listener.onNoteSelected(failedNote);
                        dismiss();
                    }
                    NoteEventTracker.noteFailuresReopen();
                }
            });

            return v;
        }

        /**
         * Shrinks the row from its current height to 1 px over 200 ms. When the animation ends,
         * the original height is restored on the now hidden row so a recycled view comes back full
         * size. The note is then removed from both the list and the store, and the dialog is
         * dismissed once none remain.
         */
        private void removeView(final View view, final Note failedNote) {
            final int height = view.getHeight();
            final ViewGroup.LayoutParams params = view.getLayoutParams();


            ValueAnimator animator = ValueAnimator.ofInt(height, 1).setDuration(200);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    params.height = height;
                    view.setVisibility(View.GONE);
                    view.setLayoutParams(params);
                    failedNotes.remove(failedNote);
                    noteDao.delete(failedNote);
                    if (failedNotes.size() == 0) {
                        //All notes were deleted
                        dismiss();
                    } else {
                        notifyDataSetChanged();
                    }
                    NoteEventTracker.noteFailuresDelete();
                }
            });

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    params.height = (Integer) valueAnimator.getAnimatedValue();
                    view.setLayoutParams(params);
                }
            });
            animator.start();
        }

        /**
         * Caches the row's child views in the view tag so getView skips repeated lookups on
         * recycled rows.
         */
        class ViewHolder {
            ImageView deleteNote;
            TextView noteContent;
            ImageView imgAttachment;
        }
    }
}
