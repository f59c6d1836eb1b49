package com.norleren.gl.backend;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

import com.norleren.gl.KGL;
import com.norleren.gl.model.Member;
import com.norleren.gl.session.ExtensionsKt;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Contract for a family-sync backend. The static methods in __DefaultImpls hold the shared
 * behaviour and take the implementing instance as $this.
 */
interface BackendDefaults {
    FamilyDatabase familyDatabase = FamilyDatabase.INSTANCE;

    void watchUser(String id);

    void setKgl(KGL kgl);

    void onMemberAdded(Member m);

    void onMemberIdRemoved(String id);

    void setSyncing(boolean syncing);

    boolean isSyncing();

    void onMemberRemoved(Member m);

    void onMemberChanged(Member m);

    com.google.firebase.database.ValueEventListener getListener();

    KGL getKgl();

    static final class __DefaultImpls {
        /**
         * Clears the syncing flag, drops this backend's registered references, then, if
         * remote config says so, detaches the listener from each family member's user node.
         */
        public static void dispose(Backend $this) {
            $this.setSyncing(false);
            // Only used to compare referents, so registry entries whose referent is this same
            // backend are removed.
            final WeakReference<Backend> backendRef = new WeakReference<Backend>($this);

            // One-argument predicate for the list removal. It is true when an entry's referent is
            // identical to this backend.
            final class ReferenceMatcher extends Lambda implements Function1 {
                ReferenceMatcher() {
                    super(1);
                }

                public final boolean matches(WeakReference<Backend> weakReference) {
                    return Intrinsics.areEqual(weakReference.get(), backendRef.get());
                }

                @Override
                public Object invoke(Object o) {
                    return matches((WeakReference<Backend>) o);
                }
            }
            // Drop every registered reference that points to this backend
            kotlin.collections.CollectionsKt.removeAll((List) KGL.Companion.getMemberWatchers(), (Function1) new ReferenceMatcher());

            // Remote config decides whether the user listeners are detached in background
            com.google.firebase.remoteconfig.FirebaseRemoteConfigValue value = ExtensionsKt.get(ExtensionsKt.getRemoteConfig(), "unwatch_in_background");
            if (value == null) {
                Intrinsics.throwNpe();
            }

            if (value.asBoolean()) {
                KGL kgl = $this.getKgl();
                if (kgl == null) {
                    Intrinsics.throwNpe();
                }
                for (String id : kgl.getFamily().getIds()) {
                    // Same "/users/<id>" path and the same getListener() instance that watchUser
                    // used for that id.
                    com.google.firebase.database.DatabaseReference userRef = FamilyDatabase.getDatabaseOf(familyDatabase).child("/users/" + id);
                    userRef.removeEventListener($this.getListener());
                }

            }
        }

        /**
         * The syncing flag is set first and cleared again when no KGL is attached. Registration
         * with KGL and the per-id calls happen only when a KGL is present.
         */
        public static void initialize(Backend $this) {
            $this.setSyncing(true);
            if ($this.getKgl() == null) {
                $this.setSyncing(false);
            } else {
                KGL.Companion.addMemberWatcher($this);
                KGL kgl = $this.getKgl();
                if (kgl == null) {
                    Intrinsics.throwNpe();
                }
                for (String id : kgl.getFamily().getIds()) {
                    Intrinsics.checkExpressionValueIsNotNull(id, "id");
                    $this.watchUserId(id);
                }
            }
        }

        /**
         * Attaches the shared getListener() to one user's node. For example, id "abc" gives
         * "/users/abc".
         */
        public static void watchUser(Backend $this, final String id) {
            Intrinsics.checkParameterIsNotNull(id, "id");
            com.google.firebase.database.DatabaseReference database = FamilyDatabase.getDatabaseOf(familyDatabase);
            com.google.firebase.database.DatabaseReference userRef = database.child("/users/" + id);
            // Watched again at each start of the screen: once is enough.
            userRef.removeEventListener($this.getListener());
            userRef.addValueEventListener($this.getListener());
        }

        /**
         * The default body does nothing with the member beyond checking the argument.
         */
        public static void onMemberAdded(Backend $this, Member m) {
            Intrinsics.checkParameterIsNotNull(m, "m");
        }

        public static void onMemberRemoved(Backend $this, Member m) {
            Intrinsics.checkParameterIsNotNull(m, "m");
        }
    }

    /**
     * Singleton that gives access to the database root reference from DatabaseManager.
     */
    static final class FamilyDatabase {
        static final FamilyDatabase INSTANCE = new FamilyDatabase();

        private FamilyDatabase() {
        }

        private final com.google.firebase.database.DatabaseReference getDatabase() {
            return DatabaseManager.instance.getReference();
        }

        public static final com.google.firebase.database.DatabaseReference getDatabaseOf(FamilyDatabase $receiver) {
            return $receiver.getDatabase();
        }

        /**
         * Listens under "families/<familyKey>/members2". For example, key "f1" gives
         * "families/f1/members2". onError may be null.
         */
        public final void fetchMembers(KGL kgl, Function1<? super com.google.firebase.database.DatabaseError, Unit> onError) {
            Intrinsics.checkParameterIsNotNull(kgl, "kkk");
            DatabaseManager.instance.getReference().child("families/" + kgl.getFamilyKey() + "/members2").addChildEventListener(new FamilyMembersListener(kgl, onError));
        }

        /**
         * Default-arguments overload. When bit 2 of mask is set, onError is replaced with null.
         */
        public static void fetchMembers(FamilyDatabase database, KGL kgl, Function1 onError, int mask, Object marker) {
            if ((mask & 2) != 0) {
                onError = null;
            }
            database.fetchMembers(kgl, onError);
        }
    }
}
