/*
 * A chat message that is both written to the Firebase Realtime Database and pushed as a
 * notification. send finds the family key through the current user and fails through the callback
 * if there is none. A message with no database key yet is pushed as a new child under
 * msg/<familyKey>; only after that write succeeds is its key kept and the notification sent
 * through the superclass. A message that already has a key skips the write and is only pushed
 * again. json builds that notification body, and the nested parser rebuilds a message from id,
 * timestamp and message fields.
 */
package com.norleren.gl.model;

import com.droid.extensions.time.TimeKt;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.norleren.gl.KGL;
import com.norleren.gl.backend.DatabaseManager;
import com.norleren.gl.backend.Pushable;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import static com.norleren.gl.session.ExtensionsKt.escapeJson;

public final class ChatNotification extends Pushable {

	public static final ChatNotificationParser Companion = new ChatNotificationParser(null);

	private String downloadUrl;
	private String id = "";
	private long timestamp = TimeKt.now();
	private String message = "";
	private String fireKey = "";
	/**
	 * True when the message's id equals the current user's id; set by the posting constructor and
	 * recomputed by addFire.
	 */
	private boolean mine;

	/**
	 * Type 0 matches the "t":0 that the text payload writes in its data block.
	 */
	@Override @Exclude public int getType() {return 0;}
	@Override @Exclude public String getValue() {return getMessage();}

	@Override
	public boolean equals(Object o) {
		// Identity is timestamp, id and message; fireKey, mine and downloadUrl are ignored, so a
		// stored copy equals the local one. Equal objects share timestamp and message, which keeps
		// them consistent with hashCode.
		return o instanceof ChatNotification && ((ChatNotification) o).timestamp == timestamp && Intrinsics.areEqual(((ChatNotification) o).id, id) && Intrinsics.areEqual(((ChatNotification) o).message, message);
	}

	@Override public int hashCode() {
		// The timestamp is divided by 1000 before narrowing to int, so 1500 and 1999 both give 1;
		// the result is XORed with the text's hash, so equal messages hash alike.
		return (int) (timestamp/1000) ^ message.hashCode();
	}

  public ChatNotification() {}

  /**
   * Builds an outgoing message from the current user. The timestamp is taken again here, after the
   * field initialiser.
   */
  public ChatNotification(final String msg) {
		this();
    mine = true;
	  id = getKgl().getUserId();
    timestamp = TimeKt.now();
    message = msg;
  }

	/**
	 * Attaches the database key to a message read from the database and recomputes mine against
	 * the current user; it returns this so it can be chained.
	 */
	@NotNull public final ChatNotification addFire(@NotNull String key) {
		fireKey = key;
		mine = Intrinsics.areEqual(id, getKgl().getUserId());
		return this;
	}

	/**
	 * ids is placed between the brackets as given, so the caller passes it already quoted and
	 * comma-separated. The collapse_id uses the timestamp, and ttl is 86400 seconds, one day. With
	 * a downloadUrl the payload shows that picture, the avatar and the photo text. Otherwise it
	 * carries the escaped text, the sender's name as subtitle and a data block with sender id,
	 * text and type 0.
	 */
	@Override protected JSONObject json(@NotNull String ids) {
		try {
			return new JSONObject("{\n" +
					"        \"include_player_ids\":["+ids+"],\n" +
					"        \"collapse_id\":\"chat_"+timestamp+"\"," +
					"\"ttl\":86400," +
					"\n        \"ios_badgeType\":\"Increase\", \"ios_badgeCount\":1,\n        " +
					(downloadUrl != null ? "\"big_picture\":\"" + downloadUrl + "\",\"small_icon\":\"notif\"," +
						"\n                \"large_icon\":\""+ KGL.Companion.getAvatarUrl() +"\"," +
						"\n                \"contents\":{\"en\":\""+escapeJson(KGL.Companion.getPhotoMessage())+"\"}" : "" +
						"\"contents\":{" +
						"\"en\":\""+escapeJson(getValue())+"\"}," +
						"\"subtitle\":{\"en\":\""+escapeJson(getKgl().getUser().getName())+"\"}," +
						"\n                \"data\":{"+
						"\"id\":\""+ getKgl().getUser().getId()+"\"," +
						"\"v\":\""+escapeJson(getValue())+"\","+
						"\"t\":0}") +
					"\n    }");
		} catch (Throwable thrown) {
			// A JSONException from the constructor escapes unchecked, so the override needs no
			// throws clause.
			throw sneakyThrow(thrown);
		}
	}

	@Override public void send(String ids, final Function1<? super Boolean, Unit> callback) {

		final Ref.ObjectRef<String> familyKey = new Ref.ObjectRef<String>();

		try {
			familyKey.element = getKgl().getFamilyKey();
		} catch (Throwable ignore) {}

		// famKey stays null when getKgl() or its user is null, which takes the failure branch
		// below.
		String famKey = null;
		KGL kgl = getKgl();
		if (kgl != null) {
			Member user = kgl.getUser();
			if (user != null)
				famKey = user.getFamKey();
		}
		familyKey.element = famKey;

		// Without a family key nothing is stored or pushed and the callback gets false.
		if (familyKey.element == null) {
			if (callback != null)
				callback.invoke(false);
		}
		// A retried push (Pushable.defer, PushRegistry) only pushes again: the message is stored already.
		else if (!fireKey.isEmpty()) ChatNotification.super.send(ids, null);
		else DatabaseManager.instance.getReference().child("msg/"+familyKey.element).push().setValue(this, new DatabaseReference.CompletionListener() {
				@Override public final void onComplete(DatabaseError dbError, DatabaseReference ref) {
					if (dbError == null) {
						// The generated key is kept so that a later send only pushes and does not
						// store a duplicate.
						fireKey = ref.getKey();
						// The notification goes out only after a successful write. The caller's
						// callback reports the database write and is not passed on to the push.
						ChatNotification.super.send(null, null);
						if (callback != null)
							callback.invoke(true);
					} else {
						// On a database error no notification is sent.
						if (callback != null)
							callback.invoke(false);
					}
				}
			});
	}

	@NotNull public final String getId() {
		return id;
	}
	public final void setId(@NotNull String id) {
		this.id = id;
	}

	public final long getTimestamp() {
		return timestamp;
	}
	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@NotNull public final String getMessage() {
		return message;
	}
	public final void setMessage(@NotNull String message) {
		this.message = message;
	}

	/**
	 * Excluded from database writes, as are mine and downloadUrl; addFire and setFireKey fill it
	 * in locally.
	 */
	@Exclude @NotNull public final String getFireKey() { return fireKey;}
	public final void setFireKey(@NotNull String fireKey) {this.fireKey = fireKey;}

	@Exclude public final boolean getMine() { return mine;}
	public final void setMine(boolean mine) {this.mine = mine;}

	@Exclude
	public final String getDownloadUrl() {
		return downloadUrl;
	}

	public final void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so any Throwable passes through. The
		// RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}

	public static final class ChatNotificationParser {

	  private ChatNotificationParser() {}

	  public ChatNotificationParser(DefaultConstructorMarker marker) {
		  this();
	  }

	  @NotNull
	  public final ChatNotification fromJson(@NotNull JSONObject json) throws JSONException {
		  final ChatNotification result = new ChatNotification();
		  result.setId(json.getString("id"));
	    result.setTimestamp(json.getLong("timestamp"));
      result.setMessage(json.getString("message"));

		  return result;
    }
  }
}
