/*
 * Runs one of several small jobs chosen by type, casting target and payload to what that branch
 * needs: applying a focus mode on a legacy camera, re-enabling controls, showing a toast,
 * completing a service connection, showing an overflow popup, notifying a completion listener,
 * delivering a loaded typeface, or, by default, handing target to a consumer. The two constructors
 * take target and payload in different orders, so the same pair built with the other constructor
 * lands in swapped slots. ConfigHolder.postResult builds a type 6 instance and posts it to a
 * Handler, so run executes on that handler's thread.
 */
package app.camera;

import android.graphics.Typeface;
import android.hardware.Camera;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.activity.Task;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import callback.ValueConsumer;
import client.ServiceClient;
import com.evlenex.vhscommon.Sview;
import common.AccountAccessor;
import connection.ConnectionStatus;
import manager.ClientConnection;
import manager.ServiceConnectionTask;
import menu.MenuModel;
import menu.PopupHelper;
import tasks.ListenerHolder;
import widget.OverflowMenuPopup;
import widget.OverflowPresenter;
import widget.ToolbarMenuListener;
import widget.TypefaceReceiver;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// TaskRunnable executa uma de várias tarefas, escolhida pelo campo type.
// O significado de target e payload depende do tipo da tarefa.
public final class TaskRunnable implements Runnable {
    // Tipo deste TaskRunnable, usado para distinguir diferentes tarefas possíveis
    public final int type;

    // Referência ao objeto associado a esta tarefa
    public final Object target;

    // Parâmetros adicionais para a execução da tarefa
    public final Object payload;

    // Construtor para inicializar uma nova instância de TaskRunnable
    public TaskRunnable(Object target, int type, Object payload) {
        // Argument order is (target, type, payload).
        this.type = type;
        this.target = target;
        this.payload = payload;
    }
    /**
     * Payload comes first and target second; the boolean only picks this overload. For example,
     * new TaskRunnable(holder, typeface, 6, false) sets payload to holder and target to typeface.
     */
    public TaskRunnable(Object payload, Object target, int type, boolean unused) {
        this.type = type;
        this.payload = payload;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.type) {
            // Uses the same priority as AutoFocusListener: continuous video if supported, else
            // auto if supported, else nothing. For example, modes [auto, macro] pick auto, and
            // [macro] alone changes nothing. currentCameraIndex must be a valid index; -1 throws
            // ArrayIndexOutOfBoundsException.
            case 0: {
                CameraController controller = (CameraController) this.target;
                Camera.Parameters params = (Camera.Parameters) this.payload;
                String focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                if (((List) controller.cameras[controller.currentCameraIndex].focusModes.first).contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                } else if (!((List) controller.cameras[controller.currentCameraIndex].focusModes.first).contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    focusMode = null;
                }
                if (focusMode != null) {
                    params.setFocusMode(focusMode);
                    // A failing setParameters is ignored, and cancelAutoFocus still runs, but only
                    // when a mode was chosen.
                    try {
                        controller.preAndroid5cam.setParameters(params);
                    } catch (RuntimeException e) {
                        e.toString();
                    }
                    controller.preAndroid5cam.cancelAutoFocus();
                }
                return;
            }
            case 1: {
                // Re-enables controls and applies the payload codes. With no camera, code 7
                // is also updated with false.
                Sview sview = (Sview) this.target;
                sview.activity.setControlsEnabled(true);
                sview.activity.setButtonsEnabled((int[]) this.payload, true);
                // Without a controller, code 7 is turned back off right after being enabled with
                // the others.
                if (sview.cameraController == null) {
                    sview.activity.setButtonsEnabled(new int[]{7}, false);
                    return;
                }
                return;
            }
            // The payload string is shown for the long duration, using the activity as the
            // Context.
            case 2:
                Toast.makeText(((Sview) this.target).activity, (String) this.payload, Toast.LENGTH_LONG).show();
                return;
            // Acts only while a ClientConnection is still registered under task.key; otherwise the
            // result is dropped.
            case 3: {
                ConnectionStatus connectionResult = (ConnectionStatus) this.payload;
                ServiceConnectionTask task = (ServiceConnectionTask) this.target;
                ServiceClient signInClient = task.client;
                ClientConnection connection = (ClientConnection) task.apiManager.clientsByKey.get(task.key);
                if (connection != null) {
                    // Error code 0 means success. A client that requires sign-in requests the
                    // service only when an account accessor is present. Other clients request it
                    // with their default scopes, and a SecurityException there disconnects the
                    // client and reports a failure with code 10.
                    if (connectionResult.errorCode == 0) {
                        task.resolved = true;
                        if (signInClient.requiresSignIn()) {
                            if (task.resolved) {
                                AccountAccessor accountAccessor = task.accountAccessor;
                                if (accountAccessor != null) {
                                    signInClient.requestService(accountAccessor, task.scopes);
                                }
                            }
                        } else {
                            try {
                                signInClient.requestService(null, signInClient.defaultScopes());
                            } catch (SecurityException e) {
                                Log.e("GoogleApiManager", "Failed to get service from broker. ", e);
                                signInClient.disconnect("Failed to get service from broker.");
                                connection.onConnectionFailed(new ConnectionStatus(10), null);
                            }
                        }
                    } else {
                        connection.onConnectionFailed(connectionResult, null);
                    }
                }
                return;
            }
            // The popup is shown only when the presenter's menu view is attached to a window,
            // which a non-null window token indicates.
            case 4: {
                OverflowMenuPopup popup = (OverflowMenuPopup) this.payload;
                OverflowPresenter presenter = (OverflowPresenter) this.target;
                MenuModel menu = presenter.menu;
                if (menu != null) {
                    androidx.fragment.app.LazyValue callback = menu.callback;
                    if (callback != null) {
                        ToolbarMenuListener listener = ((ActionMenuView) callback.value).menuItemClickListener;
                        if (listener != null) {
                            Toolbar toolbar = listener.toolbar;
                            OverflowPresenter toolbarPresenter = toolbar.menuView.presenter;
                            PopupHelper shownPopup;
                            if (toolbarPresenter == null || (shownPopup = toolbarPresenter.overflowPopup) == null || !shownPopup.isShowing()) {
                                Iterator it = ((CopyOnWriteArrayList) toolbar.menuProviders.value).iterator();
                                if (it.hasNext()) {
                                    ((androidx.fragment.app.MenuVisibilityCallback) it.next()).getClass();
                                    throw null;
                                }
                            }
                        }
                    }
                }
                View view1 = presenter.menuView;
                if (view1 != null && view1.getWindowToken() != null) {
                    // If tryShow fails, the popup is shown at offset 0,0 when it has an anchor.
                    // The presenter records the popup only when one of the two attempts showed it.
                    if (!popup.tryShow()) {
                        if (popup.anchor != null) {
                            popup.show(0, 0, false, false);
                            presenter.overflowPopup = popup;
                        }
                    } else {
                        presenter.overflowPopup = popup;
                    }
                }
                // Cleared in every outcome, so a popup that could not be shown is dropped rather
                // than retried.
                presenter.pendingOpen = null;
                return;
            }
            case 5:
                // The listener runs while the holder's lock is held.
                synchronized (((ListenerHolder) this.target).lock) {
                    ((ListenerHolder) this.target).listener.onComplete((Task) this.payload);
                }
                return;
            case 6: {
                androidx.fragment.app.LazyValue holder = (androidx.fragment.app.LazyValue) this.payload;
                Typeface created = (Typeface) this.target;
                TypefaceReceiver receiver = (TypefaceReceiver) holder.value;
                // With no receiver, the typeface is dropped.
                if (receiver != null) {
                    receiver.onTypefaceLoaded(created);
                    return;
                }
                return;
            }
            // Any other type, including negative values and values above 6, passes target to the
            // ValueConsumer in payload.
            default:
                ((ValueConsumer) this.payload).accept(this.target);
                return;
        }
    }
}
