package com.belvemex.onthejob.util;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Random;

/**
 * This is a subclass of DialogFragment that will be restorable after object reset/reload
 * caused by orientation change. Instead of caching a one and only Dialog instance,
 * create methods that provide new Dialog instances and pass their names.
 */
public class ReflectDialogFragment extends DialogFragment {

    private String methodName;
    private Object ownerObject;

    /**
     * The fields must be restored before super.onCreate, because the dialog is rebuilt from them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Get permanent hints (owner object identity and method names) to
        // create method of this instance.
        if (savedInstanceState!=null) {
            methodName = savedInstanceState.getString("mCreateDialogMethodName");
            // Only a Fragment owner is saved. When none was saved, the activity becomes the owner,
            // so the method must exist there too.
            ownerObject = getFragmentManager().getFragment(savedInstanceState, "mOwnerObject");
            if (ownerObject == null) {
                ownerObject = getActivity();
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("mCreateDialogMethodName", methodName);
        // A non-Fragment owner is not saved and is replaced by the activity after restore.
        if (ownerObject != null && ownerObject instanceof Fragment) {
            getFragmentManager().putFragment(outState, "mOwnerObject", (Fragment)ownerObject);
        }
        super.onSaveInstanceState(outState);
    }

    /** Show Dialog
     * Shows this fragment. This method keeps reference to ownerObject and
     * uses reflection to create the dialog upon request.
     *
     * @param fm --- FragmentManager
     * @param ownerObject --- Instance of the class that creates the new Dialog
     * @param methodName --- Name of the creator method (no parameter).
     */
    public void showDialog(FragmentManager fm, Object ownerObject, String methodName) {
        // Remember what to create.
        this.ownerObject = ownerObject;
        // A random suffix on the tag lets several dialogs from one method be shown together.
        this.methodName = methodName;
        //Trigger createDialog .
        super.show(fm, methodName + ":" + new Random().nextInt());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create a new dialog as defined by ownerObject and methodName
        Dialog result = null;
        try {
            // getDeclaredMethod finds only methods declared on the exact class, not inherited
            // ones, and needs a name with no parameters.
            Method method = ownerObject.getClass().getDeclaredMethod(methodName);
            // On failure null is returned and the error is only logged.
            result = (Dialog) method.invoke(ownerObject);
        } catch (Exception e) {
            Log.e("EtbDialogFragment", "Reflected method error: " + methodName);
            Log.e("EtbDialogFragment", "Class is: " + ownerObject.getClass().getCanonicalName());
            e.printStackTrace();
        }
        return result;
    }

}
