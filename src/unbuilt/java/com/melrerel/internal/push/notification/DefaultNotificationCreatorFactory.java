/*
 * Chooses which NotificationCreator renders a push. The default creator is fixed once, in the
 * constructor: a custom one from Configuration if set, otherwise a big-text creator. The compat
 * version is used when NotificationCompat can be loaded, and the platform version otherwise.
 * getRichNotificationCreator routes by the push's type string to a new media creator on each call,
 * and falls back to that fixed default.
 */
package com.melrerel.internal.push.notification;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.melrerel.internal.Configuration;
import com.melrerel.internal.logger.Logger;
import com.melrerel.internal.logger.LoggerFactory;
import com.melrerel.internal.push.NotificationCreatorFactory;
import com.melrerel.internal.push.RichType;
import com.melrerel.push.NotificationCreator;
import com.melrerel.push.PushData;

public class DefaultNotificationCreatorFactory implements NotificationCreatorFactory
{

    private final Context context;
    private static Logger devLog = LoggerFactory.getDevLogger();

    private final NotificationCreator notificationCreator;

    /**
     * The choice is made once here. configuration must not be null, and a custom creator set on it
     * later is not picked up by this instance.
     */
    public DefaultNotificationCreatorFactory(Context context, Configuration configuration) {
        this.context = context;

        //Use the custom NotificationCreator if available
        if (configuration.customNotificationCreator != null)
        {
            notificationCreator = configuration.customNotificationCreator;
        } else
        {
            //Otherwise use the default NotificationCreator
            notificationCreator = createDefaultNotificationCreator();
        }
    }

    @Override
    public NotificationCreator getDefaultNotificationCreator()
    {
        return notificationCreator;
    }

    @Override
    public NotificationCreator getRichNotificationCreator(PushData pushData)
    {
        // pushData.type must not be null, since equals is called on it. IMAGE, VIDEO and GIF all
        // get a new VideoNotificationCreatorCompat and MUSIC a new
        // MusicPlayerNotificationCreatorCompat. Any other value reaches the default below.
        if (pushData.type.equals(RichType.IMAGE.getValue()))
        {
            return new VideoNotificationCreatorCompat(context);
        } else
            if (pushData.type.equals(RichType.VIDEO.getValue()))
            {
                return new VideoNotificationCreatorCompat(context);
            } else
                if(pushData.type.equals(RichType.GIF.getValue()))
                {
                    return new VideoNotificationCreatorCompat(context);
                } else
                    if(pushData.type.equals(RichType.MUSIC.getValue()))
                    {
                        return new MusicPlayerNotificationCreatorCompat(context);
                    }

        return getDefaultNotificationCreator();
    }


    private NotificationCreator createDefaultNotificationCreator()
    {
        if (notificationCompatExists())
        {
            return new BigTextNotificationCreatorCompat(context);
        }

        return new BigTextNotificationCreator(context);

    }

    /**
     * Protected so a subclass can force either branch. NoClassDefFoundError is caught as well as
     * ClassNotFoundException, because resolving the class literal itself can fail when the library
     * is absent at runtime.
     */
    protected boolean notificationCompatExists()
    {
        try
        {
            Class.forName(NotificationCompat.class.getName());
        }
        catch (NoClassDefFoundError | ClassNotFoundException ex)
        {
            devLog.e("NotificationCompat not found", ex.getMessage());
            return false;
        }

        devLog.d("NotificationCompat found");
        return true;
    }

}
