/*
 * Shows in-app messages over the current Activity after an event, picking the first native message
 * if there is one and otherwise the first web message, and keeping the rest in their lists. Native
 * messages appear either as an AlertDialog (modal or full screen) or as a banner, which is a
 * sub-panel window added through WindowManager. Each carries an image, text, colors and up to two
 * action buttons from the message. Display waits on a main-thread Handler, and an optional Timer
 * dismisses the message after its display seconds. A dismissal callback, registered before the
 * first message is shown, holds both lists and either shows the next message or reports the rest
 * as not displayed. The dialog, timers and display times live in inherited fields shared by all of
 * these methods.
 */
package com.melrerel.internal.inapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.melrerel.Melrerel;
import com.melrerel.internal.device.DeviceManager;
import com.melrerel.internal.eventbus.EventBus;
import com.melrerel.internal.inapp.model.InAppMessage;
import com.melrerel.internal.inapp.model.InAppMessageDismissalCallback;
import com.melrerel.internal.inapp.nativemodel.Behaviour;
import com.melrerel.internal.inapp.nativemodel.InAppButton;
import com.melrerel.internal.inapp.nativemodel.Location;
import com.melrerel.internal.inapp.nativemodel.Message;
import com.melrerel.internal.network.NetworkClient;
import com.melrerel.internal.network.request.NetworkRequestFactoryProducer;
import com.melrerel.internal.service.AppExecutors;
import com.melrerel.internal.ui.LandingPage;
import com.melrerel.internal.ui.UiUtils;
import com.melrerel.sdk.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NativeInAppEventService extends InApp {
    private static final String actionType = "nativeinapp";
    /**
     * Values compared with getType() on both message models: 0 full screen, 1 banner, 2 modal.
     */
    private final int FULLSCREEN_TYPE_INAPP = 0, BANNER_TYPE_INAPP = 1, MODAL_TYPE_INAPP = 2;
    private static final int IMAGE_SIZE = 33;
    /**
     * Location position values. Only HALFBACKGROUND (1) is checked: it makes loadImage give modal
     * and full-screen images one third of the dialog height.
     */
    private final int FULLBACKGROUND = 0;
    private final int HALFBACKGROUND = 1;

    public NativeInAppEventService(NetworkRequestFactoryProducer requestFactoryProducer,
                                   NetworkClient networkClient,
                                   DeviceManager deviceManager,
                                   EventBus eventBus,
                                   AppExecutors appExecutors) {
        super(requestFactoryProducer, networkClient, deviceManager, eventBus, appExecutors, actionType);
    }

    @Override
    public void showInApps(final Context context, String eventKey,
                           List<Message> nativeInAppMessageList, List<InAppMessage> webInAppMessagesList) {
        // Null lists become empty, immutable lists, so the loops and the callback below can read
        // sizes without null checks.
        if (nativeInAppMessageList == null) {
            nativeInAppMessageList = Collections.emptyList();
        }

        if (webInAppMessagesList == null) {
            webInAppMessagesList = Collections.emptyList();
        }

        try {
            // Index 0 of each list is the candidate to show, so only entries from index 1 on are
            // reported as not displayed. With lists of sizes 3 and 2, three reports go out.
            if (!nativeInAppMessageList.isEmpty()) {
                for (int i = 1; i < nativeInAppMessageList.size(); i++) {
                    Melrerel.instance().triggerStatistcs(context, UiUtils.getInAppStatisticsRequestObject(nativeInAppMessageList.get(i).getTemplateId(),
                            eventKey, "ia_message_not_displayed", null, "other_message_displaying",
                            null));
                }
            }

            if (!webInAppMessagesList.isEmpty()) {
                for (int i = 1; i < webInAppMessagesList.size(); i++) {
                    Melrerel.instance().triggerStatistcs(context, UiUtils.getInAppStatisticsRequestObject(webInAppMessagesList.get(i).getTemplate_id(),
                            eventKey, "ia_message_not_displayed", null, "other_message_displaying",
                            null));

                }
            }

            // The callback is registered before the first message is triggered, so a dismissal of
            // that message already works on these same list objects.
            addInAppMessageDismissalCallback(context, nativeInAppMessageList, webInAppMessagesList);
            // Native messages take priority. A web message is shown here only when no native
            // message exists.
            if (!nativeInAppMessageList.isEmpty()) {

                triggerNativeInAppDialog(context, eventKey, nativeInAppMessageList.get(0));
            } else if (!webInAppMessagesList.isEmpty()) {
                triggerWebInAppDialog(context, eventKey, webInAppMessagesList.get(0));
            }

        } catch (Exception e) {
            // Exceptions while reporting or choosing a message are logged and swallowed, so they
            // do not reach the code that raised the event.
            devLog.e(e);
        }
    }

    /**
     * Type 0 gets the full-screen dialog theme. Banner, modal and any other type fall to the modal
     * theme.
     */
    private AlertDialog.Builder initDialogTheme(Activity context, Message inAppMessage) {
        if (inAppMessage.getType()==FULLSCREEN_TYPE_INAPP) {
            return new AlertDialog.Builder(context, R.style.FullScreeenDialogTheme);
        } else {
            return new AlertDialog.Builder(context, R.style.ModalDialogTheme);
        }
    }

    private void initButtonsAction(final Activity context, final View promptView, final Message inAppMessage) {
        // Only one or two buttons are configured. Any other count leaves the layout's buttons as
        // inflated. A button with no or an empty title is also left unconfigured.
        if(inAppMessage.getButtons().size() == 1) {
            if (!TextUtils.isEmpty(inAppMessage.getButtons().get(0).getTitle()))
                setUpButton(context, promptView, R.id.btn1, inAppMessage.getButtons().get(0), inAppMessage.getTemplateId(), inAppMessage.getEventId());
        } else if(inAppMessage.getButtons().size() == 2){
            if (!TextUtils.isEmpty(inAppMessage.getButtons().get(0).getTitle()))
                setUpButton(context, promptView, R.id.btn1, inAppMessage.getButtons().get(0), inAppMessage.getTemplateId(), inAppMessage.getEventId());
            if (!TextUtils.isEmpty(inAppMessage.getButtons().get(1).getTitle()))
                setUpButton(context, promptView, R.id.btn2, inAppMessage.getButtons().get(1), inAppMessage.getTemplateId(), inAppMessage.getEventId());
        }
    }

    /**
     * A null button is hidden. Otherwise the title and colors are applied only when present and
     * parseable, and the button is made visible even if the layout hid it. A click passes the
     * button's action, link and open-in-app flag to fireAction, with the template and event ids
     * for reporting.
     */
    private void setUpButton(final Activity context, final View promptView, int id,
                             final InAppButton button, final Integer templateId, final String eventId_trigger) {
        Button btn = promptView.findViewById(id);
        if (button==null) {
            btn.setVisibility(Button.GONE);
        } else {
            if (button.getTitle()!=null) {
                btn.setText(button.getTitle());
            }
            int titleColor = tryParseColor(button.getTitleColor());
            int bgColor = tryParseColor(button.getBackgroundColor());
            // tryParseColor returns 0 for a missing or unparseable color, so 0 means keep the
            // layout's color. A fully transparent black such as "#00000000" also parses to 0 and
            // is likewise ignored.
            if (titleColor!=0) {
                btn.setTextColor(titleColor);
            }
            if (bgColor!=0) {
                btn.getBackground().setColorFilter(bgColor, PorterDuff.Mode.SRC);
            }
            btn.setVisibility(Button.VISIBLE);
            btn.setAllCaps(false);
            btn.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fireAction(context, promptView, button.getAction(), button.getLink(), button.getOpenInApp(), templateId, eventId_trigger);
                }
            });
        }
    }

    /**
     * Each recognized action first dismisses both the modal dialog and the banner, so one handler
     * serves both presentations. It then opens the target and reports an event with the visible
     * time taken from the inherited modal display and dismissal times. action is compared
     * case-insensitively and must be non-null. An unrecognized action does nothing, not even
     * dismiss.
     */
    private void fireAction (final Activity context, final View customPromptView, String action, String link,
                             Boolean openInApp, Integer templateId, String eventId_trigger) {
        if (action.equalsIgnoreCase("landingPage")) {
            dismissModalDialog(context, templateId, eventId_trigger, "user_dismissed", null, false);
            dismissBanner(context, customPromptView, context.getWindowManager(), templateId, eventId_trigger, "user_dismissed", null, false,
                    "ia_message_dismissal");

            // openInApp is unboxed here, so it must be non-null for landing-page actions. True
            // opens the link in the SDK's LandingPage activity; false hands it to whatever app
            // handles ACTION_VIEW.
            if (openInApp) {
                if (!TextUtils.isEmpty(link)) {
                    InAppUtil.reportInappEvents(context, templateId, eventId_trigger, "ia_message_landing_page_internal", UiUtils.getMessageVisibleTimeStamp(displayTimeModal, dismissalTimeModal), null, link);
                    Intent intent = new Intent(context, LandingPage.class);
                    intent.setData(Uri.parse(link));
                    intent.addCategory(context.getApplicationContext().getPackageName());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(intent);
                }
            } else {
                if (!TextUtils.isEmpty(link)) {
                    InAppUtil.reportInappEvents(context, templateId, eventId_trigger, "ia_message_landing_page_external", UiUtils.getMessageVisibleTimeStamp(displayTimeModal, dismissalTimeModal), null, link);
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                }
            }

        } else if (action.equalsIgnoreCase("appStore")) {
            dismissModalDialog(context, templateId, eventId_trigger, "user_dismissed", null, false);
            dismissBanner(context, customPromptView, context.getWindowManager(), templateId, eventId_trigger, "user_dismissed", null, false,
                    "ia_message_dismissal");
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + link)));
            } catch (ActivityNotFoundException anfe) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + link)));
            }

            // This report is sent after the store opens, even when link is empty.
            InAppUtil.reportInappEvents(context, templateId, eventId_trigger, "ia_message_app_store", UiUtils.getMessageVisibleTimeStamp(displayTimeModal, dismissalTimeModal), null, link);
        } else if (action.equalsIgnoreCase("deepLink")) {
            dismissModalDialog(context, templateId, eventId_trigger, "user_dismissed", null, false);
            dismissBanner(context, customPromptView, context.getWindowManager(), templateId, eventId_trigger, "user_dismissed", null, false,
                    "ia_message_dismissal");
            if (!TextUtils.isEmpty(link)) {
                devLog.d("DEEPLINK : Hence pass the link to client App = " + link);
                Intent intent = new Intent("com.melrerel.VIEW_DEEPLINK", Uri.parse("apx://deeplink?link=" + Uri.encode(link) + "&message_id=" + templateId + "&event_trigger=" + eventId_trigger));
                // Adding the app's package name as a category limits this custom action to
                // activities that declare that category.
                intent.addCategory(context.getApplicationContext().getPackageName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);
                InAppUtil.reportInappEvents(context, templateId, eventId_trigger, "ia_message_deep_link", UiUtils.getMessageVisibleTimeStamp(displayTimeModal, dismissalTimeModal), null, link);
            }

        } else if (action.equalsIgnoreCase("dialer")) {
            dismissModalDialog(context, templateId, eventId_trigger, "user_dismissed", null, false);
            dismissBanner(context, customPromptView, context.getWindowManager(), templateId, eventId_trigger, "user_dismissed", null, false,
                    "ia_message_dismissal");
            if (!TextUtils.isEmpty(link)) {
                int linkSize = link.length();
                // Only the last three characters are logged, followed by "XXX": "tel:5551234" logs
                // "Tel:234XXX". Links of three characters or fewer log just "XXX".
                String substring = linkSize > 3 ? link.substring(linkSize - 3) + "XXX" : "XXX";
                devLog.d("Tel:" + substring);
                // ACTION_DIAL opens the dialer with the number filled in but places no call.
                context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(link)));
                InAppUtil.reportInappEvents(context, templateId, eventId_trigger, "ia_message_dial_number", UiUtils.getMessageVisibleTimeStamp(displayTimeModal, dismissalTimeModal), null, link);
            }
        }
    }

    /**
     * Fills the inflated layout in order: background color, image, title, content, close icon and
     * buttons. modalHeight is the dialog height in pixels and only sizes the image for
     * half-background layouts.
     */
    private void initNativeModalDialog(View promptView, final Activity context, final Message notificationObject, float modalHeight) {

        RelativeLayout mainRelativeLayout = promptView.findViewById(R.id.inAppContainer);
        if (mainRelativeLayout!=null) {
            int bgColor = tryParseColor(notificationObject.getTemplateBackgroundColor());
            if (bgColor!=0) {
                mainRelativeLayout.setBackgroundColor(bgColor);
            }
        }

        // getContentTemplateId must be non-null. The two background-image templates put the
        // picture into the background image view; every other template uses the inline image view.
        if (notificationObject.getContentTemplateId().equals("background-img") || notificationObject.getContentTemplateId().equals("full-screen background-img")) {
            loadImage(context, R.id.inAppBackgroundImage, promptView, notificationObject, modalHeight);
        } else {
            loadImage(context, R.id.inAppImage, promptView, notificationObject, modalHeight);
        }

        setUpText(context, promptView, R.id.inAppTitle, notificationObject.getTitle(), notificationObject.getTitleColor());
        setUpText(context, promptView, R.id.inAppContent, notificationObject.getContent(), notificationObject.getContentColor());

        setUpImageView(context, promptView, R.id.inAppCloseDialog, notificationObject);

        initButtonsAction(context, promptView, notificationObject);
    }

    /**
     * bringToFront moves the close icon above sibling views such as a background image, so it
     * stays visible and gets taps. A tap dismisses the modal dialog as a user dismissal.
     */
    private void setUpImageView(final Activity context, View promptView, int id, final Message nativeMessage){
        final ImageView imageView = promptView.findViewById(id);
        imageView.bringToFront();
        imageView.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissModalDialog(context, nativeMessage.getTemplateId(), nativeMessage.getEventId(), "user_dismissed", null, true);
            }
        });
    }

    /**
     * The text is always set, so a null value leaves the view empty. The color changes only when
     * it parses to a nonzero value.
     */
    private void setUpText(Activity context, View promptView, int id, String textValue, String color) {

        final TextView textView = promptView.findViewById(id);
        textView.setText(textValue);

        int parsedColor = tryParseColor(color);
        if (parsedColor != 0) {
            textView.setTextColor(parsedColor);
        }
    }

    /**
     * The view is made visible before loading and hidden again only if the load fails. Modal or
     * full-screen messages at position HALFBACKGROUND get a height of one third of modalHeight
     * (1200 px gives 396). Banner messages get a square side of one third of the screen width
     * (1080 px gives 356). Other cases keep the layout's size.
     */
    private void loadImage(final Activity activity, int id, final View promptView, final Message notificationObject, float modalHeight) {

        final ImageView imageView = promptView.findViewById(id);
        imageView.setVisibility(View.VISIBLE);
        int imageViewWidth;
        if ((notificationObject.getType()==MODAL_TYPE_INAPP && notificationObject.getLocation().getPosition() == HALFBACKGROUND) || notificationObject.getType()==FULLSCREEN_TYPE_INAPP && notificationObject.getLocation().getPosition() == HALFBACKGROUND) {
            imageViewWidth = (int) (modalHeight * 0.33F);
            imageView.getLayoutParams().height = imageViewWidth;
        } else if (notificationObject.getType()==BANNER_TYPE_INAPP) {
            imageViewWidth = (int) (InAppUtil.getWidth(activity) * 0.33F);
            imageView.getLayoutParams().width = imageViewWidth;
            imageView.getLayoutParams().height = imageViewWidth;
        }

        // Glide.with throws for a destroyed activity, so no request starts then; the view stays
        // visible but empty.
        if ((!activity.isDestroyed()) && (!activity.isFinishing())) {
            Glide.with(activity)
                    .asDrawable()
                    .load(Uri.parse(notificationObject.getImageURL()))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            imageView.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .transition(DrawableTransitionOptions.withCrossFade()).into(imageView);

        }
    }



    /**
     * Schedules a web message by type. Full-screen and modal both go through the inherited
     * showModalTypeDialog and differ only in its boolean flag; banners go through showInAppBanner.
     * eventKeyTrigger is the event that caused the display, and eventKeyValue is the message's own
     * key. context must be an Activity, since it is cast when the post runs. Types other than 0, 1
     * and 2 show nothing.
     */
    private void triggerWebInAppDialog(final Context context, final String eventKey, final InAppMessage inAppMessage) {
        String eventKeyTrigger = eventKey;
        String eventKeyValue = inAppMessage.getEvent_key();

        int delay = 0;
        if (inAppMessage.getType() == FULLSCREEN_TYPE_INAPP) {
            devLog.d("  T", "show full screen");
            Handler handler = new Handler(Looper.getMainLooper());
            // The delay is delaySeconds in milliseconds only when displaySeconds is nonzero,
            // otherwise 0. displaySeconds 5 with delaySeconds 2 waits 2000 ms; displaySeconds 0
            // shows at once whatever delaySeconds holds.
            handler.postDelayed(() -> {
                showModalTypeDialog((Activity) context, inAppMessage.getBehaviour(), inAppMessage.getLocation(),
                        inAppMessage.getContent(), inAppMessage.getTemplate_id(), eventKeyTrigger, true, eventKeyValue);
            }, inAppMessage.getBehaviour().getDisplaySeconds() != 0 ? delay = (inAppMessage.getBehaviour().getDelaySeconds()) * 1000 : delay);

        } else if (inAppMessage.getType() == BANNER_TYPE_INAPP) {
            devLog.d("  T", "show banner");

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                // Banner failures are caught inside the posted task, because it runs later on the
                // main thread, outside showInApps' try block.
                try {
                    showInAppBanner((Activity) context, inAppMessage.getBehaviour(), inAppMessage.getLocation(),
                            inAppMessage.getContent(), inAppMessage.getLocation().getPosition(), inAppMessage.getTemplate_id(), eventKeyTrigger, eventKeyValue);

                } catch (Exception e) {
                    devLog.d("inAppCrash" + e.getMessage());

                }
            }, inAppMessage.getBehaviour().getDisplaySeconds() != 0 ? delay = (inAppMessage.getBehaviour().getDelaySeconds()) * 1000 : delay);

        } else if (inAppMessage.getType() == MODAL_TYPE_INAPP) {
            devLog.d("  T", "Show modal");

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                showModalTypeDialog((Activity) context, inAppMessage.getBehaviour(), inAppMessage.getLocation(),
                        inAppMessage.getContent(), inAppMessage.getTemplate_id(), eventKeyTrigger, false, eventKeyValue);
            }, inAppMessage.getBehaviour().getDisplaySeconds() != 0 ? delay = (inAppMessage.getBehaviour().getDelaySeconds()) * 1000 : delay);

        }

    }

    /**
     * Uses the same delay rule as the web path, and the type is checked when the post runs. Banner
     * messages go to the window path and types 0 and 2 to the dialog path. The dialog path reports
     * with the passed eventKey, while the banner path uses the message's own event id.
     */
    private void triggerNativeInAppDialog(final Context context, final String eventKey, final Message inAppMessage) {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (inAppMessage.getType()==BANNER_TYPE_INAPP) {
                    showNativeBannerTypeDialog((Activity) context, inAppMessage.getBehaviour(), inAppMessage, inAppMessage.getLocation(), inAppMessage.getLocation().getPosition());

                } else if (inAppMessage.getType()==FULLSCREEN_TYPE_INAPP || inAppMessage.getType() == MODAL_TYPE_INAPP) {
                    showNativeModalTypeDialog((Activity) context, inAppMessage.getType(), inAppMessage.getBehaviour(), inAppMessage, inAppMessage.getLocation(), inAppMessage.getTemplateId(), eventKey);
                }
            }
        }, inAppMessage.getBehaviour().getDisplaySeconds() != 0 ? inAppMessage.getBehaviour().getDelaySeconds() * 1000 : 0);

    }

    /**
     * Registers a fresh callback that closes over both lists, so every dismissal changes the same
     * list objects showInApps received. The native list is consulted first, and the web list is
     * reached only when it is empty.
     */
    private void addInAppMessageDismissalCallback(final Context context, List<Message> nativeInAppMessages, List<InAppMessage> webInAppMessages) {

        InAppMessageDismissalCallback inAppMessageDismissalCallback = new InAppMessageDismissalCallback();

        inAppMessageDismissalCallback.addOnInAppMessageDismissalCallback(new InAppMessageDismissalCallback.onInAppMessageDismissalCallback() {
            @Override
            public void onInAppMessageDismissalCallback(int templateId, String eventId, boolean isIntermediately) {
                devLog.d("  T", "(native in-app) onInAppMessageDismissalCallback size = " + nativeInAppMessages.size());
                if (isNotEmpty(nativeInAppMessages)) {
                    // On an interrupted dismissal, the dismissed message is removed, each message
                    // still queued is reported as not displayed with session_interrupted_error,
                    // and the native list is emptied. The web list is left as it is here.
                    if (isIntermediately) {
                        removeNativeMessage(nativeInAppMessages, templateId);

                        for (int i = 0; i < nativeInAppMessages.size(); i++) {
                            Melrerel.instance().triggerStatistcs(context, UiUtils.getInAppStatisticsRequestObject(nativeInAppMessages.get(i).getTemplateId(),
                                    nativeInAppMessages.get(i).getEventId(), "ia_message_not_displayed", null, "session_interrupted_error",
                                    null));
                        }

                        nativeInAppMessages.clear();

                    } else {
                        if (isNotEmpty(nativeInAppMessages)) {
                            removeNativeMessage(nativeInAppMessages, templateId);

                            // On a normal dismissal, the next native message is shown under the
                            // dismissal's event id. Once none remain, the same dismissal is passed
                            // on so the web list can advance.
                            if (isNotEmpty(nativeInAppMessages)) {
                                triggerNativeInAppDialog(context, eventId, nativeInAppMessages.get(0));
                            } else {
                                removeMessageFromWebMessagesList(context, webInAppMessages, templateId, eventId, isIntermediately);
                            }
                        }
                    }

                } else {
                    removeMessageFromWebMessagesList(context, webInAppMessages, templateId, eventId, isIntermediately);
                }
            }
        });
    }

    /**
     * Removes entries whose template id equals the dismissed one, so the list must support
     * removal.
     */
    private void removeNativeMessage(List<Message> nativeInAppMessages, int templateId) {

        devLog.d("  T", "TemplateId received =  " + templateId);

        for (int i = 0; i < nativeInAppMessages.size(); i++) {
            devLog.d("  T", "TemplateId''s in the list = " + nativeInAppMessages.get(i).getTemplateId());

            if (templateId == nativeInAppMessages.get(i).getTemplateId()) {
                devLog.d("  T", "TemplateId matches in the list ");

                nativeInAppMessages.remove(nativeInAppMessages.get(i));
            }
        }
    }

    /**
     * Handles web messages the same way as native ones. An interrupted dismissal reports and
     * clears every remaining web message. A normal dismissal removes the dismissed template and
     * shows the next web message, if any. A null or empty list does nothing.
     */
    private void removeMessageFromWebMessagesList(Context context, List<InAppMessage> webInAppMessages, int templateId, String eventId, boolean isIntermediately) {
        if (webInAppMessages != null && !webInAppMessages.isEmpty()) {
            devLog.d("  T", "(web in-app) onInAppMessageDismissalCallback size = " + webInAppMessages.size());
            if (isIntermediately) {
                removeWebMessage(webInAppMessages, templateId);
                for (int i = 0; i < webInAppMessages.size(); i++) {
                    Melrerel.instance().triggerStatistcs(context, UiUtils.getInAppStatisticsRequestObject(webInAppMessages.get(i).getTemplate_id(),
                            webInAppMessages.get(i).getEvent_id(), "ia_message_not_displayed", null, "session_interrupted_error",
                            null));
                }

                webInAppMessages.clear();

            } else {
                if (isNotEmpty(webInAppMessages)) {
                    removeWebMessage(webInAppMessages, templateId);

                    if (isNotEmpty(webInAppMessages)) {
                        triggerWebInAppDialog(context, eventId, webInAppMessages.get(0));
                    }
                }
            }
        }

    }

    private void removeWebMessage(List<InAppMessage> webInAppMessages, int templateId) {

        devLog.d("  T", "TemplateId received =  " + templateId);

        for (int i = 0; i < webInAppMessages.size(); i++) {
            devLog.d("  T", "TemplateId''s in the list = " + webInAppMessages.get(i).getTemplate_id());

            if (templateId == webInAppMessages.get(i).getTemplate_id()) {
                devLog.d("  T", "TemplateId matches in the list ");

                webInAppMessages.remove(webInAppMessages.get(i));
            }
        }

    }

    /**
     * Builds and shows the AlertDialog for full-screen and modal native messages, sized from the
     * message's location percentages. It then starts the optional auto-dismiss timer and reports
     * the message as displayed. The display time is recorded first, so later visible-time reports
     * measure from here.
     */
    private void showNativeModalTypeDialog(final Activity context, Integer promptType,
                                           Behaviour nativeInAppBehaviour, final Message nativeMessage,
                                           Location nativeInAppLocations, int templateId,
                                           String eventKeyTrigger) {

        displayTimeModal = UiUtils.getCurrentTime();

        if (promptType==MODAL_TYPE_INAPP) {
            InAppUtil.lockOrientationForAWhile(context);
        }

        // Width and height are percentages of the screen: width 80 on a 1080 px screen gives 864
        // px. Height 100 keeps the full screen height exactly, and any other value scales it (50
        // of 2000 gives 1000).
        float modalWidth = ((float) ((float) nativeInAppLocations.getWidth() / 100.0)) * (float) (InAppUtil.getWidth(context));
        float modalHeight = (float) InAppUtil.getHeight(context);
        if (nativeInAppLocations.getHeight() != 100) {
            modalHeight = ((float) ((float) nativeInAppLocations.getHeight() / 100.0)) * (float) (InAppUtil.getHeight(context));
        }

        final AlertDialog.Builder alertDialogBuilder = initDialogTheme(context, nativeMessage);
        devLog.d("Modal width = " + modalWidth);
        devLog.d("Modal height = " + modalHeight);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating without a parent drops the root's layout attributes, so the dialog's size
        // comes from setLayout below.
        View promptView = layoutInflater.inflate(R.layout.dialog_full_screen_2, null);
        initNativeModalDialog(promptView, context, nativeMessage, modalHeight);

        alertDialogBuilder.setView(promptView);
        // setCancelable(false) below stops back from cancelling the dialog on its own. This
        // listener handles back instead, dismissing through dismissModalDialog so the dismissal is
        // reported, and consumes the key only while the dialog is showing.
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && modalDialog != null && modalDialog.isShowing()) {
                    dismissModalDialog(context, templateId, eventKeyTrigger, "user_dismissed", null, true);
                    return true;
                }
                return false;
            }
        });

        try {
            // modalDialog is an inherited field replaced by each new dialog; the key listener
            // above checks this field, not a local copy.
            modalDialog = alertDialogBuilder.create();
            modalDialog.setCancelable(false);
            // requestWindowFeature must come before the content is installed, which for an
            // AlertDialog happens during show().
            modalDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            modalDialog.getWindow().getAttributes().windowAnimations = R.style.CustomLeftDialogAnimation;
            modalDialog.show();
            modalDialog.getWindow().setLayout((int) modalWidth, (int) modalHeight);
           if(nativeMessage.getType()==MODAL_TYPE_INAPP)
               modalDialog.getWindow().setBackgroundDrawableResource(R.drawable.round_rectangle);
            // displaySeconds 0 means no timeout. Otherwise the Timer fires once after
            // displaySeconds*1000 ms (5 gives 5000), on the Timer's own thread rather than the
            // main thread.
            if (nativeInAppBehaviour.getDisplaySeconds() != 0) {
                timerModal = new Timer();
                timerModal.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        dismissModalDialog(context, templateId, eventKeyTrigger, "timeout_expiration", null, true);
                    }
                }, nativeInAppBehaviour.getDisplaySeconds() * 1000);
            }

            Melrerel.instance().triggerStatistcs(context, UiUtils.getInAppStatisticsRequestObject(templateId, eventKeyTrigger,
                    "ia_message_displayed", null, null, null));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the system reports no navigation bar or the framework dimen is missing.
     * getIdentifier returns 0 for an unknown name, hence the > 0 check.
     */
    private int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        if (!hasNavBar(resources))
            return 0;

        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");

        if (resourceId > 0)
            return resources.getDimensionPixelSize(resourceId);

        return 0;
    }

    /**
     * Reads the framework flag config_showNavigationBar and returns false when the resource does
     * not exist.
     */
    private boolean hasNavBar(Resources resources) {

        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");

        if (id > 0) {
            return resources.getBoolean(id);
        } else {

            return false;
        }
    }

    /**
     * Shows a banner as a sub-panel window attached to the activity's window, not as a dialog. Its
     * size is the location's width and height percentages of the screen, extended by the system
     * bar it overlaps. Both modal and banner display times are set, because fireAction computes
     * visible time from the modal ones.
     */
    private void showNativeBannerTypeDialog(final Activity context, Behaviour nativeInAppBehaviour, final Message nativeMessage, Location nativeInAppLocations, int position) {

        displayTimeModal = UiUtils.getCurrentTime();
        displayTimeBanner = UiUtils.getCurrentTime();

        InAppUtil.lockOrientationForAWhile(context);
        float bannerWidth = ((float) ((float) nativeInAppLocations.getWidth() / 100.0)) * (float) (InAppUtil.getWidth(context));
        float bannerHeight = ((float) ((float) nativeInAppLocations.getHeight() / 100.0)) * (float) (InAppUtil.getHeight(context));

        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.width = (int) bannerWidth;
        windowParams.height = (int) bannerHeight;

        int navigationBarHeight = getNavigationBarHeight(context);
        int statusBarHeight = 0;

        // Position 1 anchors the banner at the bottom and adds the navigation bar height. Any
        // other position anchors it at the top and adds the status bar height, so a 300 px banner
        // with a 63 px status bar becomes 363 px tall.
        if (position == 1) {
            windowParams.gravity = Gravity.BOTTOM | Gravity.START;
            windowParams.height += navigationBarHeight;
        } else {
            windowParams.gravity = Gravity.TOP | Gravity.START;
            statusBarHeight = InAppUtil.getStatusBarHeight(context);
            windowParams.height += statusBarHeight;
        }
        // FLAG_NOT_FOCUSABLE keeps key events and focus with the activity, and
        // FLAG_FORCE_NOT_FULLSCREEN keeps the status bar shown.
        windowParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // A sub-panel window needs its parent window's token, taken from the decor view, so the
        // activity window must already be attached.
        windowParams.token = context.getWindow().getDecorView().getRootView().getWindowToken();

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promptView = layoutInflater.inflate(R.layout.dialog_banner3, null);

        ConstraintLayout wrapperLayout = promptView.findViewById(R.id.wrapperLayout);
        if (wrapperLayout!=null) {
            // A missing or unparseable background falls back to white here, while the modal path
            // keeps the layout's color.
            int bgColor = tryParseColor(nativeMessage.getTemplateBackgroundColor());
            if (bgColor!=0) {
                wrapperLayout.setBackgroundColor(bgColor);
            } else {
                wrapperLayout.setBackgroundColor(Color.WHITE);
            }
        }

        // IMAGE_SIZE fills the modalHeight slot. For banner messages loadImage sizes the image
        // from the screen width and ignores it.
        loadImage(context, R.id.bannerImage, promptView, nativeMessage, IMAGE_SIZE);

        setUpText(context, promptView, R.id.bannerTitle, nativeMessage.getTitle(), nativeMessage.getTitleColor());
        setUpText(context, promptView, R.id.bannerContent, nativeMessage.getContent(), nativeMessage.getContentColor());

        final ImageView imageViewCloseBanner = promptView.findViewById(R.id.bannerInAppCloseDialog);
        initButtonsAction(context, promptView, nativeMessage);

        // The close button and the timeout both hand dismissBanner this WindowManager and
        // promptView, the same pair passed to addView below.
        WindowManager windowManager = (WindowManager) context.getBaseContext().getSystemService(Context.WINDOW_SERVICE);
        imageViewCloseBanner.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissBanner(context, promptView, windowManager, nativeMessage.getTemplateId(), nativeMessage.getEventId(), "user_dismissed", null, true,
                        "ia_message_dismissal");
            }
        });

        // For a top banner, a top margin of the status bar height pushes content into the extra
        // height added below the bar. A bottom banner gets a bottom margin of the navigation bar
        // height, and its status bar height is still 0.
        if (position == 0) {
            windowParams.windowAnimations = R.style.CustomUpDialogAnimation;
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, statusBarHeight, 0, 0);
            wrapperLayout.setLayoutParams(layoutParams);

        } else {
            windowParams.windowAnimations = R.style.CustomDownDialogAnimation;
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, statusBarHeight, 0, navigationBarHeight);
            wrapperLayout.setLayoutParams(layoutParams);
        }

        if (windowManager != null) {
            windowManager.addView(promptView, windowParams);
        }

        // Same timeout rule as the modal: 0 keeps the banner until it is closed. Otherwise
        // dismissBanner runs on the Timer thread after displaySeconds*1000 ms.
        if (nativeInAppBehaviour.getDisplaySeconds() != 0) {
            timerBanner = new Timer();
            timerBanner.schedule(new TimerTask() {
                @Override
                public void run() {
                    dismissBanner(context, promptView, windowManager, nativeMessage.getTemplateId(), nativeMessage.getEventId(), "timeout_expiration", null, true,
                            "ia_message_dismissal");
                }
            }, nativeInAppBehaviour.getDisplaySeconds() * 1000);
        }

        Melrerel.instance().triggerStatistcs(context, UiUtils.getInAppStatisticsRequestObject(nativeMessage.getTemplateId(), nativeMessage.getEventId(),
                "ia_message_displayed", null, null, null));
    }

    /**
     * Accepts "#..." strings through Color.parseColor, and "rgba(r,g,b,a)" with alpha from 0 to 1
     * scaled to 0–255. "rgba(255,0,0,0.5)" splits into 255, 0, 0 and 0.5, giving alpha (int)127.5
     * = 127. Null, other formats and parse errors return 0, which callers read as no color.
     */
    private int tryParseColor(String text) {
        if (text!=null) {
            try {
                if (text.startsWith("#")) {
                    return Color.parseColor(text);
                } else if (text.startsWith("rgba")) {
                    String r = text.replace("rgba(", "").replace(")","");
                    String[] split = r.split(",");
                    int red = Integer.parseInt(split[0]);
                    int green = Integer.parseInt(split[1]);
                    int blue = Integer.parseInt(split[2]);
                    int transparency = (int) (Float.parseFloat(split[3])*255);
                    return Color.argb(transparency, red, green, blue);
                }
            } catch (Exception e) {
                devLog.e("errorParsingColor", e.getMessage());
            }
        }
        return 0;
    }

}
