/*
 * Shows a frameless dialog with a family's invite code and a button to share it. onCreate reads
 * the firstTime flag, and onCreateView builds the views and keeps the code TextView. onStart then
 * watches the family's tempKey node: a stored code is shown and its time stamp refreshed once,
 * while a missing code or a cancelled read calls createTempCode. createTempCode claims a random
 * code under /temp, then shows it and stores it with a time under tempKey, retrying on write
 * errors. The single database listener is held in listener and closed by its own callback, by a
 * later onStart or by onDestroy.
 */
package com.norleren.gl.FrontEnd;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;
import kotlin.LazyKt;
import kotlin.TuplesKt;
import kotlin.Unit;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.norleren.gl.KGL;
import com.norleren.gl.backend.DatabaseManager;
import com.norleren.gl.backend.ListenerHandle;
import com.norleren.gl.drawable.CirclesDrawable;
import com.norleren.gl.session.ExtensionsKt;

import gl.kid.alert.R;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;

import org.jetbrains.anko._LinearLayout;
import org.jetbrains.anko.CustomLayoutPropertiesKt;
import org.jetbrains.anko.DimensionsKt;
import org.jetbrains.anko.internals.AnkoInternals;
import org.jetbrains.anko.$$Anko$Factories$CustomViews;
import org.jetbrains.anko.$$Anko$Factories$Sdk25View;

public final class InviteCodeDialog extends DialogFragment {
    /**
     * Assigned in buildLayout, which runs from onCreateView before onStart registers the listener
     * whose callbacks fill it through showCode; the share button reads it back.
     */
    private TextView codeView;
    /**
     * Set from the arguments in onCreate; it picks the title text and size and decides whether the
     * message line repeats the send-this-code text.
     */
    private boolean firstTime;
	/** Codes whose write failed in a row; createTempCode gives up after five. */
	private int attempts;
	/**
	 * Handle for the current tempKey listener; null until the first onStart registers one.
	 */
	private Closeable listener;
	/**
	 * InviteLinkReader is called once, on the first share click, and the result is cached for this
	 * dialog's life; it may be "" or null.
	 */
	private final kotlin.Lazy shortLink = LazyKt.lazy(InviteLinkReader.INSTANCE);

	private final String getShortLink() {
		return (String) this.shortLink.getValue();
	}

	/**
	 * Builds the tree with Anko factories: a root column with the circles background holding a
	 * 275dip-wide padded column of title, code, message and share button.
	 */
	public LinearLayout buildLayout(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		Context context = getActivity();
		_LinearLayout rootLayout = $$Anko$Factories$CustomViews.INSTANCE.getVERTICAL_LAYOUT_FACTORY().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(context, R.style.CirclesOverlay));
		rootLayout.setBackground(new CirclesDrawable(DimensionsKt.dip(rootLayout.getContext(), 16)));
		rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		ViewManager rootManager = rootLayout;
		_LinearLayout contentLayout = $$Anko$Factories$CustomViews.INSTANCE.getVERTICAL_LAYOUT_FACTORY().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(rootManager), 0));
		contentLayout.setGravity(Gravity.CENTER);

		ViewManager titleManager = contentLayout;
		View title = (View) $$Anko$Factories$Sdk25View.INSTANCE.getTEXT_VIEW().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(titleManager), 0));
		TextView titleView = (TextView) title;
		titleView.setGravity(Gravity.CENTER);
		org.jetbrains.anko.Sdk25PropertiesKt.setTextResource(titleView, this.firstTime ? R.string.text_add_new_member : R.string.message_send_this_code);
		titleView.setTextSize(this.firstTime ? 20.0F : 17.0F);
		AnkoInternals.INSTANCE.addView(titleManager, title);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int padding = DimensionsKt.dip(contentLayout.getContext(), 16);
		contentLayout.setPadding(padding, padding, padding, padding);
		title.setLayoutParams(titleParams);

		ViewManager codeManager = contentLayout;
		View code = (View) $$Anko$Factories$Sdk25View.INSTANCE.getTEXT_VIEW().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(codeManager), 0));
		((TextView) code).setTextSize(40.0F);
		AnkoInternals.INSTANCE.addView(codeManager, code);
		this.codeView = (TextView) code;

		ViewManager messageManager = contentLayout;
		View message = (View) $$Anko$Factories$Sdk25View.INSTANCE.getTEXT_VIEW().invoke(AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(messageManager), 0));
		TextView messageView = (TextView) message;
		messageView.setGravity(Gravity.CENTER);
		// With firstTime the send-this-code text moves under the code, because the title then
		// holds the add-member text instead.
		messageView.setText(this.firstTime ? (CharSequence) getString(R.string.message_send_this_code) : (CharSequence) "");
		AnkoInternals.INSTANCE.addView(messageManager, message);

		ViewManager buttonManager = contentLayout;
		Context buttonContext = AnkoInternals.INSTANCE.wrapContextIfNeeded(AnkoInternals.INSTANCE.getContext(buttonManager), 0);
		View buttonView = new AppCompatButton(buttonContext);
		AppCompatButton btn = (AppCompatButton) buttonView;
		org.jetbrains.anko.Sdk25PropertiesKt.setTextResource(btn, R.string.share_code);
		// Function1 wrapper so the handler can be passed to onClick; invoke casts the argument to
		// a View and returns Unit.
		final class ShareClickListener extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
			ShareClickListener() {
				super(1);
			}

			public final void onShareClick(View it) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				Context itContext = it.getContext();
				// link_explanation is formatted with the short link and the code as now shown, so
				// the text carries whatever showCode last set, or an empty code if none has
				// arrived yet.
				intent.putExtra(Intent.EXTRA_TEXT, itContext.getResources().getString(R.string.link_explanation,
						InviteCodeDialog.this.getShortLink(), InviteCodeDialog.this.codeView.getText().toString()));
				intent.setType("text/plain");
				Context startContext = it.getContext();
				Activity activity = InviteCodeDialog.this.getActivity();
				startContext.startActivity(Intent.createChooser(intent, (CharSequence) (activity.getString(R.string.share_code))));
				Context analyticsContext = it.getContext();
				// The event is logged and the dialog dismissed as soon as the chooser starts,
				// whether or not the user completes a share.
				ExtensionsKt.getFirebaseAnalytics(analyticsContext).logEvent("sent_invite", (Bundle) null);
				InviteCodeDialog.this.dismiss();
			}

			@Override
			public Object invoke(Object o) {
				onShareClick((View) o);
				return Unit.INSTANCE;
			}
		}
		com.droid.extensions.views.ViewsKt.onClick(btn, new ShareClickListener());
		org.jetbrains.anko.Sdk25PropertiesKt.setBackgroundResource(btn, R.drawable.guide_button_background);
		AnkoInternals.INSTANCE.addView(buttonManager, buttonView);

		kotlin.jvm.functions.Function1<View, Unit> marginApplier = new MarginApplier(contentLayout);
		// Runs after every child is added, because it only reaches views already in contentLayout;
		// each non-layout child ends up with WRAP_CONTENT params and a 16dip top margin, and the
		// button with a bottom margin as well.
		AnkoInternals.INSTANCE.applyRecursively(contentLayout, marginApplier);

		AnkoInternals.INSTANCE.addView(rootManager, contentLayout);
		int contentWidth = DimensionsKt.dip(rootLayout.getContext(), 275);
		// -2 is WRAP_CONTENT, so the column is 275dip wide and as tall as its children, with 16dip
		// of margin on each side.
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(contentWidth, -2);
		CustomLayoutPropertiesKt.setHorizontalMargin(contentParams, DimensionsKt.dip(rootLayout.getContext(), 16));
		contentLayout.setLayoutParams(contentParams);
		AnkoInternals.INSTANCE.addView(context, rootLayout);
		return rootLayout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = this.getArguments();
		// No arguments, or no "firstTime" key, both give false.
		this.firstTime = arguments != null ? arguments.getBoolean("firstTime", false) : false;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The no-frame transparent style has to be in place before super builds the dialog from
		// it.
		this.setStyle(STYLE_NO_FRAME, R.style.DialogTransparent);
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return this.buildLayout(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// Closing here ends a listener that is still waiting for its first snapshot; an
		// IOException from close is rethrown unchecked.
		try {
			super.onDestroy();
			Closeable current = this.listener;
			if (current != null) {
				current.close();
			}
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// familyKey is read once and captured for both the watched path and the time write in the
		// callback.
		final DatabaseReference dbRef = DatabaseManager.instance.getReference();
		WeakReference<KGL> reference = KGL.Companion.getAppRef();
		KGL kgl;
		final String familyKey;
		if (reference != null && (kgl = reference.get()) != null) {
			familyKey = kgl.getFamilyKey();
		} else {
			familyKey = null;
		}

		// firstSend.element starts true, so only the first snapshot that has a code refreshes its time
		// stamp.
		final Ref.BooleanRef firstSend = new Ref.BooleanRef();
		firstSend.element = true;
		// A registration left from an earlier start that had no snapshot yet is closed before it
		// is replaced.
		try {
			if (this.listener != null) this.listener.close();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
		// The node's code child holds the current invite code, and its time child holds a
		// System.currentTimeMillis stamp.
		DatabaseReference tempKeyRef = dbRef.child("/families/" + familyKey + "/tempKey");
		Query tempKeyQuery = tempKeyRef;
		ValueEventListener valueListener = tempKeyQuery.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				try {
					DataSnapshot codeSnapshot;
					Object value;
					// A missing node, a missing code child or a non-String value all count as
					// having no code.
					if (snapshot != null && (codeSnapshot = snapshot.child("code")) != null) {
						value = codeSnapshot.getValue();
					} else {
						value = null;
					}
					String code = value instanceof String ? (String) value : null;
					if (snapshot != null && snapshot.exists() && code != null) {
						// A stored code is shown, stamped once, and then the listener is closed,
						// so this branch handles a single snapshot.
						InviteCodeDialog.this.showCode(code);
						if (firstSend.element) {
							// Only the time child is overwritten, so the stored code stays the
							// same.
							dbRef.child("/families/" + familyKey + "/tempKey/time").setValue(Long.valueOf(System.currentTimeMillis()));
							firstSend.element = false;
						}

						Closeable current = InviteCodeDialog.this.listener;
						if (current != null) {
							current.close();
						}
					} else {
						// No usable code: the watch is closed first, then a new code is generated
						// and stored.
						Closeable current = InviteCodeDialog.this.listener;
						if (current != null) {
							current.close();
						}
						InviteCodeDialog.this.createTempCode();
					}
				} catch (IOException e) {
					throw sneakyThrow(e);
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				try {
					Closeable current = InviteCodeDialog.this.listener;
					if (current != null) {
						current.close();
					}
					InviteCodeDialog.this.createTempCode();
				} catch (IOException e) {
					throw sneakyThrow(e);
				}
			}
		});
		// Assigned after registration; the callbacks read the field when they run, so they close
		// this handle.
		this.listener = new ListenerHandle(valueListener, tempKeyQuery);
	}

	/**
	 * Relies on codeView from buildLayout; it is called from the database callbacks.
	 */
	private final void showCode(String codeText) {
		TextView view = this.codeView;
		view.setText((CharSequence) codeText);
	}

	private final void createTempCode() {
		final DatabaseReference dbRef = DatabaseManager.instance.getReference();
		// nextInt(899999) returns 0 to 899998, so the code is a six-digit number from 100000 to
		// 999998; for example, 23456 becomes "123456".
		String newCode = String.valueOf(new SecureRandom().nextInt(899999) + 100000);
		if (!DatabaseManager.instance.isDefaultInstance()) {
			// The string form of the instance's prefix is placed in front of the six digits.
			newCode = String.valueOf(DatabaseManager.instance.getCodePrefix()) + newCode;
		}
		final String code = newCode;

		// If the app instance is unreachable or has no family key, nothing is written and no code
		// is shown.
		WeakReference<KGL> reference = KGL.Companion.getAppRef();
		if (reference != null) {
			KGL kgl = reference.get();
			if (kgl != null) {
				final String familyKey = kgl.getFamilyKey();
				if (familyKey != null) {
					// The code is first claimed under /temp/<code> with the family key as its
					// value; only after that write succeeds is it shown and stored under the
					// family.
					dbRef.child("/temp/" + code).setValue(familyKey, new DatabaseReference.CompletionListener() {
						@Override
						public final void onComplete(DatabaseError databaseError, DatabaseReference ref) {
							if (databaseError == null) {
								InviteCodeDialog.this.attempts = 0;
								InviteCodeDialog.this.showCode(code);
								// Code and time are written together as one map, replacing the
								// whole tempKey node.
								dbRef.child("/families/" + familyKey + "/tempKey").setValue(MapsKt.mapOf(TuplesKt.to("code", code), TuplesKt.to("time", Long.valueOf(System.currentTimeMillis()))));
							} else {
								// A write error retries with a new random code, up to five codes.
								if (++InviteCodeDialog.this.attempts < 5) InviteCodeDialog.this.createTempCode();
							}

						}
					});
				}
			}
		}

	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the checked exception is thrown unchanged; the
		// RuntimeException return type only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}

}
