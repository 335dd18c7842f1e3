package com.ralnoro.ia.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public abstract class LaggingActivity extends Activity {
    private static final String ACTIVITY_ID = "ACTIVITY_ID";
    private static Map<Integer, Object> activityObjects = new HashMap<Integer, Object>();
    /**
     * Ids count up from 0, one per start, and are never reused.
     */
    private static int nextActivityId = 0;
    private int activityId;

    // set once state is saved; the activity object is then kept on destroy
    protected boolean softDestroy = false;

    private static Object get(int activityId) {
        Integer aId = activityId;
        return activityObjects.get(aId);
    }

    private static int put(Object activityObject) {
        int activityId = nextActivityId++;
        activityObjects.put(activityId, activityObject);
        return activityId;
    }

    private static void remove(int activityId) {
        Integer aId = activityId;
        Object activityObject = activityObjects.get(aId);
        // An id with no entry is a no-op.
        if (activityObject != null) {
            activityObjects.remove(aId);
        }
    }

    abstract void onCreate(Bundle icicle, Object activityObject);

    protected static void start(Context parentContext, Class activityClass, Object activityObject) {
        // Only LaggingActivity subclasses read the id extra, so any other class is refused with a
        // RuntimeException before an entry is stored.
        if (LaggingActivity.class.isAssignableFrom(activityClass)) {
            int activityId = put(activityObject);
            Intent intent = new Intent(parentContext, activityClass);
            intent.putExtra(ACTIVITY_ID, activityId);
            parentContext.startActivity(intent);
        } else {
            throw new RuntimeException("LaggingActivity.start: activityClass must be a subclass of LaggingActivity.");
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        activityId = getIntent().getIntExtra(ACTIVITY_ID, 0);

        Object activityObject = get(activityId);
        // The entry is missing if it was removed or never stored. The activity then finishes
        // without calling the subclass onCreate, so subclass fields stay unset.
        if (activityObject == null) {
            finish();
        } else {
            onCreate(icicle, activityObject);
        }
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Once state is saved the activity may come back with the same intent, so its map entry
        // must survive onDestroy, until the activity is back in front.
        softDestroy = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back in front, a later destroy is final again and releases the map entry.
        softDestroy = false;
    }

    @Override
    protected void onDestroy() {
        // Subclass onDestroy overrides check the same flag before treating the destroy as a real
        // close.
        if (!softDestroy) {
            remove(activityId);
        }
        super.onDestroy();
    }
}
