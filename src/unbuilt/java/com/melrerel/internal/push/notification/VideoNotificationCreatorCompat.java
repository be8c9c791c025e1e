/*
 * Builds push notifications for the image, video and GIF payloads the factory routes here.
 * createAssignNotification loads the payload's media with Glide off the caller's path. It then
 * hands the callback either null, on failure, or a big-picture notification built by
 * createRichNotification around the loaded bitmap. For types other than image, that notification
 * gets Play and Turn off actions. Each action opens TransparentActivity with the push and the
 * pressed button, and their titles come from a stored category when it holds at least two buttons.
 * createNotification gives a media-free big-text notification instead.
 */
package com.melrerel.internal.push.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.melrerel.internal.logger.Logger;
import com.melrerel.internal.logger.LoggerFactory;
import com.melrerel.internal.push.NotificationCallback;
import com.melrerel.internal.push.RichType;
import com.melrerel.internal.push.buttons.category.Button;
import com.melrerel.internal.push.buttons.category.Category;
import com.melrerel.internal.push.notification.audioPlayer.AudioPlayerListener;
import com.melrerel.internal.ui.TransparentActivity;
import com.melrerel.internal.util.Constants;
import com.melrerel.internal.util.Util;
import com.melrerel.push.PushData;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;
import java.util.Random;

public class VideoNotificationCreatorCompat extends BaseNotificationCreator
{

    Logger devLog = LoggerFactory.getDevLogger();
    private final String activationURL = "com.mapp.RICH_PUSH";

    /**
     * Default action titles, used when no usable category exists. PLAY is also the title matched
     * to tell which stored button is the play one.
     */
    public static final String PLAY = "Play";
    public static final String TURN_OFF = "Turn off";

    public VideoNotificationCreatorCompat(Context context)
    {
        super(context);
    }

    /**
     * Synchronous path with no media: the large icon is set only when the helper has one.
     */
    @Override
    public Notification createNotification(PushData pushData)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Constants.getChennal(context, pushData.sound));
        builder.setContentTitle(helper.getTitle(pushData))
                .setSmallIcon(helper.getAppIcon())
                .setContentText(pushData.alert);

        Bitmap largeIcon = helper.getLargeIcon();
        if (largeIcon != null)
        {
            builder.setLargeIcon(largeIcon);
        }

        builder.setSound(helper.getSoundResourceUri(pushData.sound));
        builder.setDefaults(helper.getDefaults(pushData.sound));


        builder.setPriority(Notification.PRIORITY_MAX);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(helper.getBigText(pushData));
        builder.setStyle(style);

        Notification notification = builder.build();
        // Assigned after build(), so the raw icon field of the built Notification takes the
        // helper's notification icon instead of the app icon given to setSmallIcon.
        notification.icon = helper.getNotificationIcon();
        return notification;
    }

    /**
     * The callback is invoked from Glide's listener, not before this method returns. It receives
     * null when the full-size load fails and a finished notification when it succeeds.
     */
    @Override
    public void createAssignNotification(final PushData pushData, final NotificationCallback notificationCallback)
    {
        // The thumbnail request also loads a preview at 10% of full size; it has no listener, so
        // the listener below hears only the full-size load. submit() starts the load without a
        // view target. Returning false from the listener leaves Glide's own handling in place.
        Glide.with(context)
                .asBitmap()
                .thumbnail(Glide.with(context).asBitmap().load(pushData.iosApxMedia).sizeMultiplier(0.1f))
                .load(pushData.iosApxMedia)
                .addListener(new RequestListener<Bitmap>()
                {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource)
                    {
                        notificationCallback.onNotificationCreated(null);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource)
                    {
                        // The full-size bitmap, whether it comes before the thumbnail
                        // (isFirstResource true) or after it.
                        notificationCallback.onNotificationCreated(createRichNotification(pushData, bitmap));

                        return false;
                    }
                })
                .submit();
    }

    private Notification createRichNotification(PushData pushData, Bitmap bitmap)
    {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Constants.getChennal(context, pushData.sound));

        String playTitle=PLAY;
        String offTitle=TURN_OFF;

        // Titles stay at the English defaults when no category is stored or it has fewer than two
        // buttons. Only the first two buttons are read.
        Category category=Util.getSpecificButton(context);
        if(category!=null){
            List<Button> buttons=category.getButtons();
            if(buttons.size()>=2){
                Button button=buttons.get(0);
                Button button1=buttons.get(1);
                // The untranslated title of the first button is compared to "Play", ignoring case,
                // to decide the order. If buttons are ["Turn off", "Play"], the else branch gives
                // playTitle from the second button and offTitle from the first, each in
                // pushData.language.
                if(button.getTitle().equalsIgnoreCase(PLAY)){
                    playTitle= button.getTitle(pushData.language);
                    offTitle=button1.getTitle(pushData.language);
                }else{
                    playTitle= button1.getTitle(pushData.language);
                    offTitle=button.getTitle(pushData.language);
                }
            }
        }

        builder.setContentTitle(helper.getTitle(pushData))
                .setSmallIcon(helper.getAppIcon())
                .setContentText(pushData.alert);
        builder.setSound(helper.getSoundResourceUri(pushData.sound));
        builder.setDefaults(helper.getDefaults(pushData.sound));
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setLargeIcon(bitmap);
        builder.setAutoCancel(true);

        // Image pushes, and pushes with a null type, get no action buttons. Every other type gets
        // Play and Turn off in that order.
        if(pushData.type!=null&&!pushData.type.equalsIgnoreCase(RichType.IMAGE.getValue()))
        builder.addAction(com.melrerel.sdk.R.drawable.ic_play_arrow_white_24dp, playTitle, createPendingIntent(pushData, context))
                .addAction(com.melrerel.sdk.R.drawable.ic_close_white_24dp, offTitle, getPushDismissedIntent(pushData));

        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle().bigPicture(bitmap);
        builder.setStyle(style);

        // A zero colour leaves the builder's accent colour unset.
        int metaColor = helper.getMetaColor();
        if (metaColor != 0)
        {
            builder.setColor(metaColor);
        }

        return builder.build();
    }



    /**
     * The Play action: TransparentActivity gets the whole push, its type and the button label
     * "Play".
     */
    private PendingIntent createPendingIntent(PushData pushData, Context context)
    {
        Intent intent = new Intent(context, TransparentActivity.class);
        intent.setPackage(context.getPackageName());
        intent.putExtra("push_message_data", pushData);
        intent.putExtra("push_open_rich_message",pushData.type);
        intent.putExtra("button_click","Play");
        // The request code is the push id cast to int plus a random 1..9999, so id 500 gives a
        // code between 501 and 10499. Distinct codes stop FLAG_UPDATE_CURRENT from overwriting
        // another push's intent. FLAG_IMMUTABLE is added above Android R because Android 12
        // requires every PendingIntent to declare its mutability.
        return PendingIntent.getActivity(context, (int) pushData.id + getSerial(),intent,Build.VERSION.SDK_INT <= Build.VERSION_CODES.R ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent getPushDismissedIntent(PushData pushData)
    {
        Intent intent = new Intent(context, TransparentActivity.class);
        intent.setPackage(context.getPackageName());
        intent.putExtra("push_message_data", pushData);
        intent.putExtra("push_open_rich_message",pushData.type);
        intent.putExtra("button_click","Turn off");
        // The code adds 1 on top of a fresh random serial, independent of the one drawn for the
        // Play intent. For id 500 it falls between 502 and 10500.
        return PendingIntent.getActivity(context, (int) pushData.id + getSerial() + 1, intent, Build.VERSION.SDK_INT <= Build.VERSION_CODES.R ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private int getSerial()
    {
        // nextInt(9999) yields 0..9998, so the serial is 1..9999.
        return new Random().nextInt(9999) + 1;
    }

    private String getSender(PushData pushData)
    {
        // Image maps to its own sender string, while video and GIF share one. Any other type,
        // including null, yields an empty string.
        if (RichType.IMAGE.getValue().equals(pushData.type))
        {
            return "com.mapp.IMAGE";
        }
        else if (RichType.VIDEO.getValue().equals(pushData.type))
               {
                   return "com.mapp.RICH_PUSH";
               }
               else
                   if(RichType.GIF.getValue().equals(pushData.type))
                   {
                       return "com.mapp.RICH_PUSH";
                   }
        return "";
    }


    private void releaseMediaPlayer()
    {
          Intent mediaIntent = new Intent(context, AudioPlayerListener.class);
         mediaIntent.setAction("com.melrerel.internal.push.notification.AudioPlayer.DISMISS_NOTIFICATION");
         mediaIntent.putExtra("com.melrerel.internal.push.notification.AudioPlayer.PLAYER_ACTION", "com.melrerel.internal.push.notification.AudioPlayer.DISMISS_NOTIFICATION");

    }

}
