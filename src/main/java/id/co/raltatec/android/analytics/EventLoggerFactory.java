package id.co.raltatec.android.analytics;

import android.content.Context;
import android.os.Bundle;

import id.co.raltatec.android.analytics.appsflyer.AppsFlyerLogChannel;
import id.co.raltatec.android.analytics.mainspring.MainspringLogChannel;
import id.co.raltatec.android.common.NLog;

/**
 * Builds an EventLogger with one channel per set bit of the channel mask. Each channel is
 * registered under its flag, which EventLogger.getChannel takes.
 */
public final class EventLoggerFactory {

	private static final String KTag = "EventLoggerFactory";

	public static final int KChannelMainspring = 0x4;
	public static final int KChannelAppsFlyer = 0x8;

	private EventLoggerFactory() {
	}

	/**
	 * aContext is passed to the channels as given; the AppsFlyer channel needs an Activity. A set
	 * bit without a channel in this build is logged and skipped.
	 */
	public static EventLogger newLogger(Context aContext, int aChannelMask) {
		EventLogger logger = new EventLogger(aContext);
		for (int bit = 0; bit < 31; bit++) {
			int flag = 1 << bit;
			if ((aChannelMask & flag) == 0) continue;

			BaseChannel channel = newChannel(aContext, flag);
			if (channel == null) {
				NLog.d(KTag, "No channel for flag " + flag);
			} else {
				logger.addChannel(flag, channel);
			}
		}
		return logger;
	}

	private static BaseChannel newChannel(Context aContext, int aFlag) {
		switch (aFlag) {
			case KChannelMainspring:
				return new MainspringLogChannel(aContext, new Bundle());
			case KChannelAppsFlyer:
				return new AppsFlyerLogChannel(aContext, new Bundle());
			default:
				return null;
		}
	}
}
