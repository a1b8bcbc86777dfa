package com.cytanex.android.softphone.chat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import com.cytanex.android.helpers.ChatModelHelper;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.softphone.chat.model.AUIConversation;
import com.cytanex.android.softphone.chat.model.UIUCaaSSharedChat;
import com.cytanex.android.softphone.chat.model.UIUCaaSTextEnabled;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;

import java.io.File;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Adapter that renders the rows of a chat conversation.
 */
public class ChatDialogArrayAdapter extends ArrayAdapter<ChatMessage> {

    // per row: 1 = date separator shown, 2 = date separator hidden, other = not yet checked
    private int[] mRowStates;

    static class ViewHolderCallPeer extends ViewHolderPeer {
        ImageView callTypeIcon;
        TextView infoText;
        TextView lengthText;
    }

    static class ViewHolderCallTeam extends ViewHolder {
        ImageView callTypeIcon;
        TextView infoText;
        TextView lengthText;

        TextView teamMemberName;
    }

    static class ViewHolderCallMe extends ViewHolder {
        ImageView callTypeIcon;
        TextView infoText;
        TextView lengthText;
    }

    /**
     * Views shared by every row. The call subclasses add the call icon, info and length views.
     */
    static class ViewHolder {
        TextView dateSeparator;
        TextView messageDetails;
        ChatMessage chatMessage;
    }

    // for managing call messages
    private void manageCallMessage(ViewHolder viewHolder, ChatMessage chatMessage,
                                   int position) {

        boolean isTeam = false;

        // messages sent by me
        if (chatMessage.isFromPeer == false) {

            // The holder subclass must match the message kind: ViewHolderCallMe for my messages,
            // ViewHolderCallTeam for a team member in a team conversation, and ViewHolderCallPeer
            // otherwise. A mismatch throws ClassCastException here.
            ViewHolderCallMe callMeViewHolder = (ViewHolderCallMe) viewHolder;

            // unknown types and calls without duration show the raw call log type
            callMeViewHolder.lengthText.setText(chatMessage.callLogType);
             // The switch is case-sensitive and throws NullPointerException on a null callLogType.
             // The icon chain below ignores case, so a value in other casing keeps its raw text
             // but still gets an icon.
             switch (chatMessage.callLogType) {
                 case "incoming_missed":
                     callMeViewHolder.lengthText.setText(getString("incomplete_call"));
                     break;
                 case "incoming_connected":
                     if (chatMessage.durationSec > 0) {
                         Integer totalSeconds = chatMessage.durationSec;
                         // Seconds are not zero-padded: 125 gives "2m5s" and 45 gives "45s". A
                         // duration of zero or less leaves the raw call log type.
                         Integer minutes = totalSeconds / 60;
                         Integer seconds = totalSeconds % 60;
                         if (minutes > 0)
                             callMeViewHolder.lengthText.setText(minutes + "m" + seconds + "s");
                         else
                             callMeViewHolder.lengthText.setText(seconds + "s");
                     }
                     break;
                 case "incoming_declined":
                     callMeViewHolder.lengthText.setText(getString("timeline_calls_incoming_declined"));
                     break;
                 case "outgoing_connected":
                     if (chatMessage.durationSec > 0) {
                         Integer totalSeconds2 = chatMessage.durationSec;
                         Integer minutes2 = totalSeconds2 / 60;
                         Integer seconds2 = totalSeconds2 % 60;
                         if (minutes2 > 0)
                             callMeViewHolder.lengthText.setText(minutes2 + "m" + seconds2 + "s");
                         else
                             callMeViewHolder.lengthText.setText(seconds2 + "s");
                     }
                     break;
                 case "outgoing_notconnected":
                     callMeViewHolder.lengthText.setText(getString("timeline_calls_outgoing_notconnected"));
                     break;
             }


            if (chatMessage.callLogType.equalsIgnoreCase("incoming_connected")) {
                int id = getID("drawable", "ic_button_conversation_incoming_1");
                callMeViewHolder.callTypeIcon.setImageResource(id);
            } else if (chatMessage.callLogType.equalsIgnoreCase("outgoing_connected")) {
                int id = getID("drawable", "ic_button_conversation_outgoing_1");
                callMeViewHolder.callTypeIcon.setImageResource(id);
            } else if (chatMessage.callLogType.equalsIgnoreCase("incoming_missed")) {
                int id = getID("drawable", "ic_button_conversation_incoming_missed_1");
                callMeViewHolder.callTypeIcon.setImageResource(id);
            } else if (chatMessage.callLogType.equalsIgnoreCase("outgoing_notconnected")) {
                int id = getID("drawable", "ic_button_conversation_outgoing_missed_1");
                callMeViewHolder.callTypeIcon.setImageResource(id);
            } else if (chatMessage.callLogType.equalsIgnoreCase("incoming_declined")) {
                // Declined calls share the missed-call icon.
                int id = getID("drawable", "ic_button_conversation_incoming_missed_1");
                callMeViewHolder.callTypeIcon.setImageResource(id);
            }

            callMeViewHolder.messageDetails.setText(getString("timeline_desc_you_called") + ", " + computeHourString(chatMessage.getTimestampMSec()));

            // My rows have no avatar or extension, so only the separator is passed.
            manageDateSeparator(chatMessage, position,
                    callMeViewHolder.dateSeparator, null, null, null, null);

            if (callMeViewHolder.callTypeIcon != null)
                callMeViewHolder.callTypeIcon.refreshDrawableState();
        } else { // msg from others


            // Team handling applies only while logged in to UCaaS, and only for shared-chat or
            // text-enabled conversations.
            if (UCaaSHelper.getInstance().isLoggedInUCaaS() == true) {
                AUIConversation uiConversation =
                        ChatModelHelper.getInstance().getAUIConversation(chatMessage.conversationID);

                if (uiConversation instanceof UIUCaaSSharedChat || uiConversation instanceof UIUCaaSTextEnabled) {
                    isTeam = true;
                }
            }

            String chatPeerNumber = chatMessage.fromNumber;
            String chatPeerName = chatMessage.fromName;

            // A row uses the team layout only when the conversation is a team one and the message
            // is also flagged isFromTeamMember.
            if (isTeam == false || chatMessage.isFromTeamMember == false) {
                ViewHolderCallPeer callPeerViewHolder =
                        (ViewHolderCallPeer) viewHolder;

                callPeerViewHolder.contact_cardView.setVisibility(View.VISIBLE);

                // unknown types and calls without duration show the raw call log type
                callPeerViewHolder.lengthText.setText(chatMessage.callLogType);
                switch (chatMessage.callLogType) {
                    case "incoming_missed":
                        callPeerViewHolder.lengthText.setText(getString("incomplete_call"));
                        break;
                    case "incoming_connected":
                        if (chatMessage.durationSec > 0) {
                            Integer totalSeconds = chatMessage.durationSec;
                            Integer minutes = totalSeconds / 60;
                            Integer seconds = totalSeconds % 60;
                            if (minutes > 0)
                                callPeerViewHolder.lengthText.setText(minutes + "m" + seconds + "s");
                            else
                                callPeerViewHolder.lengthText.setText(seconds + "s");
                        }
                        break;
                    case "incoming_declined":
                        callPeerViewHolder.lengthText.setText(getString("timeline_calls_incoming_declined"));
                        break;
                    case "outgoing_connected":
                        if (chatMessage.durationSec > 0) {
                            Integer totalSeconds2 = chatMessage.durationSec;
                            Integer minutes2 = totalSeconds2 / 60;
                            Integer seconds2 = totalSeconds2 % 60;
                            if (minutes2 > 0)
                                callPeerViewHolder.lengthText.setText(minutes2 + "m" + seconds2 + "s");
                            else
                                callPeerViewHolder.lengthText.setText(seconds2 + "s");
                        }
                        break;
                    case "outgoing_notconnected":
                        callPeerViewHolder.lengthText.setText(getString("timeline_calls_outgoing_notconnected"));
                        break;
                }

                if (chatMessage.callLogType.equalsIgnoreCase("incoming_connected")) {
                    int id = getID("drawable", "ic_button_conversation_incoming_1");
                    callPeerViewHolder.callTypeIcon.setImageResource(id);
                } else if (chatMessage.callLogType.equalsIgnoreCase("outgoing_connected")) {
                    int id = getID("drawable", "ic_button_conversation_outgoing_1");
                    callPeerViewHolder.callTypeIcon.setImageResource(id);
                } else if (chatMessage.callLogType.equalsIgnoreCase("incoming_missed")) {
                    int id = getID("drawable", "ic_button_conversation_incoming_missed_1");
                    callPeerViewHolder.callTypeIcon.setImageResource(id);
                } else if (chatMessage.callLogType.equalsIgnoreCase("outgoing_notconnected")) {
                    int id = getID("drawable", "ic_button_conversation_outgoing_missed_1");
                    callPeerViewHolder.callTypeIcon.setImageResource(id);
                } else if (chatMessage.callLogType.equalsIgnoreCase("incoming_declined")) {
                    int id = getID("drawable", "ic_button_conversation_incoming_missed_1");
                    callPeerViewHolder.callTypeIcon.setImageResource(id);
                }

                // Passing the card, icon and extension lets a repeated sender's avatar be hidden.
                manageDateSeparator(chatMessage, position,
                        callPeerViewHolder.dateSeparator, null, callPeerViewHolder.contact_cardView,
                        callPeerViewHolder.callTypeIcon, callPeerViewHolder.contactExtension);

                if (chatPeerNumber.equals("anonymous")) {
                    callPeerViewHolder.messageDetails.setText(getString("timeline_desc_they_called") + ", " + computeHourString(chatMessage.getTimestampMSec()));
                } else {
                    // Only the first whitespace-separated word of the name is shown, e.g. "Ann
                    // Lee" becomes "Ann".
                    if (chatPeerName != null && !chatPeerName.isEmpty())
                        callPeerViewHolder.messageDetails.setText(chatPeerName.split("\\s+")[0] + getString("timeline_desc_called") + ", " + computeHourString(chatMessage.getTimestampMSec()));
                    else if (chatMessage.conversationID != null) {
                        // Without a sender name, the conversation ID is resolved like a number.
                        // isShared is true, so a contact lookup is always tried. When the
                        // conversation ID is also null, messageDetails is not set here.
                        String dn = computeStringUserName(chatMessage.conversationID, null, null, null, true);
                        callPeerViewHolder.messageDetails.setText(dn.split("\\s+")[0] + getString("timeline_desc_called") + ", " + computeHourString(chatMessage.getTimestampMSec()));


                    }
                }



            } else { // msg from a team member of a shared chat


                ViewHolderCallTeam callPeerViewHolder =
                        (ViewHolderCallTeam) viewHolder;

                // The full sender name goes here, while messageDetails gets only its first word.
                callPeerViewHolder.teamMemberName.setText(chatPeerName);

                // unknown types and calls without duration show the raw call log type
                callPeerViewHolder.lengthText.setText(chatMessage.callLogType);
                switch (chatMessage.callLogType) {
                    case "incoming_missed":
                        callPeerViewHolder.lengthText.setText(getString("incomplete_call"));
                        break;
                    case "incoming_connected":
                        if (chatMessage.durationSec > 0) {
                            Integer totalSeconds = chatMessage.durationSec;
                            Integer minutes = totalSeconds / 60;
                            Integer seconds = totalSeconds % 60;
                            if (minutes > 0)
                                callPeerViewHolder.lengthText.setText(minutes + "m" + seconds + "s");
                            else
                                callPeerViewHolder.lengthText.setText(seconds + "s");
                        }
                        break;
                    case "incoming_declined":
                        callPeerViewHolder.lengthText.setText(getString("timeline_calls_incoming_declined"));
                        break;
                    case "outgoing_connected":
                        if (chatMessage.durationSec > 0) {
                            Integer totalSeconds2 = chatMessage.durationSec;
                            Integer minutes2 = totalSeconds2 / 60;
                            Integer seconds2 = totalSeconds2 % 60;
                            if (minutes2 > 0)
                                callPeerViewHolder.lengthText.setText(minutes2 + "m" + seconds2 + "s");
                            else
                                callPeerViewHolder.lengthText.setText(seconds2 + "s");
                        }
                        break;
                    case "outgoing_notconnected":
                        callPeerViewHolder.lengthText.setText(getString("timeline_calls_outgoing_notconnected"));
                        break;
                }


                if (chatMessage.callLogType.equalsIgnoreCase("incoming_connected")) {
                    int id = getID("drawable", "ic_button_conversation_incoming_1");
                    callPeerViewHolder.callTypeIcon.setImageResource(id);
                } else if (chatMessage.callLogType.equalsIgnoreCase("outgoing_connected")) {
                    int id = getID("drawable", "ic_button_conversation_outgoing_1");
                    callPeerViewHolder.callTypeIcon.setImageResource(id);
                } else if (chatMessage.callLogType.equalsIgnoreCase("incoming_missed")) {
                    int id = getID("drawable", "ic_button_conversation_incoming_missed_1");
                    callPeerViewHolder.callTypeIcon.setImageResource(id);
                } else if (chatMessage.callLogType.equalsIgnoreCase("outgoing_notconnected")) {
                    int id = getID("drawable", "ic_button_conversation_outgoing_missed_1");
                    callPeerViewHolder.callTypeIcon.setImageResource(id);
                } else if (chatMessage.callLogType.equalsIgnoreCase("incoming_declined")) {
                    int id = getID("drawable", "ic_button_conversation_incoming_missed_1");
                    callPeerViewHolder.callTypeIcon.setImageResource(id);
                }

                // Team rows pass no avatar views, so repeated senders are never collapsed here.
                manageDateSeparator(chatMessage, position,
                        callPeerViewHolder.dateSeparator, null, null,
                        null, null);

                if (chatPeerNumber.equals("anonymous")) {
                    callPeerViewHolder.messageDetails.setText(getString("timeline_desc_they_called") + ", " + computeHourString(chatMessage.getTimestampMSec()));
                } else if (chatPeerName != null && !chatPeerName.isEmpty()) {
                    callPeerViewHolder.messageDetails.setText(chatPeerName.split("\\s+")[0] + getString("timeline_desc_called") + ", " + computeHourString(chatMessage.getTimestampMSec()));
                } else if (chatMessage.conversationID != null) {
                    String dn = computeStringUserName(chatMessage.conversationID, null, null, null, true);
                    callPeerViewHolder.messageDetails.setText(dn.split("\\s+")[0] + getString("timeline_desc_called") + ", " + computeHourString(chatMessage.getTimestampMSec()));
                }

            }
        }
    }


    /**
     * Opens a stored fax from files/conversation/<uid>/<fileName> in another app. Every exception,
     * including no installed viewer or a path the provider does not cover, is caught and only
     * printed.
     */
    public void openIntentFAX(Context context, String fileName, String uid) {
        try {

            File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + uid);
            File data = new File(folder + File.separator + fileName);

            // The authority "<package>.fileprovider" must match the FileProvider declared for the
            // app. FileProvider throws IllegalArgumentException for files outside its configured
            // paths.
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", data);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_VIEW);
            // Required when context is not an Activity.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // ".pdf" anywhere in the URI, in any case, selects PDF; everything else opens as TIFF.
            if (uri.toString().toLowerCase().contains(".pdf") == true) {
                shareIntent.setDataAndType(uri, "application/pdf");
            } else {
                shareIntent.setDataAndType(uri, "image/tiff");
            }

            PackageManager pm = context.getPackageManager();
            // The file is private to the app, so every activity that can handle the intent gets
            // read and write access to the URI before launch.
            List<ResolveInfo> resInfoList = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            context.startActivity(shareIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * BitmapFactory returns null when the bytes are not a decodable image.
     */
    public Bitmap decodeToBitmap(byte[] decodedByte) {
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    // to get string for a given key and package
    public String getString(String key) {
        // Strings are looked up by name at runtime, so a renamed resource is not caught at build
        // time. A missing name yields the literal "Not found".
        String packageName = LifeCycleHelper.getInstance().getAppContext().getPackageName();
        int resId = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(key, "string", packageName);

        if (resId == 0) {
            return "Not found";
        } else {
            return LifeCycleHelper.getInstance().getAppContext().getResources().getString(resId);
        }
    }

    // to get id for a given resource type and name
    public static int getID(String key, String name) {
        // getIdentifier returns 0 when no resource of that type and name exists.
        String packageName = LifeCycleHelper.getInstance().getAppContext().getPackageName();
        int resId = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(name, key, packageName);
        return resId;
    }

    /**
     * Returns the name shown for a peer. The caller's name is used unless it is null or isShared
     * is set; otherwise a local contact name, then the formatted number, then the raw number.
     */
    private String computeStringUserName(String peerNumber, String nFrom/*name*/, String peerNumberCleaned, String pp, boolean isShared) {
        String displayName;

        String displayNumber;
        String numberKey;

        String number = peerNumber;

        if (number.equals("anonymous")) {
            return getString("unknown_caller");
        } else {
            // if is a centrex team member then parse comma informations [companyNumber,useremail]
            if (number.contains(",")
                    && RESTFulHelper.getInstance().isCentrexLogin()
                    && number.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber())) {
                String[] numFields = number.split(",");
                if (numFields.length > 1) {
                    displayNumber = numFields[1]; // for a team member the display number is the email
                } else {
                    displayNumber = numFields[0];
                }
            } else {
                displayNumber = PhoneNumberUtils.formatNumber(number);
            }
            // The contact lookup key is the cleaned number, or the raw number when cleaning leaves
            // nothing.
            numberKey = PhoneHelper.getInstance().getCleanNumber(number);
            // fall back to the raw number when cleaning yields nothing
            if (numberKey.equals("") == true) {
                numberKey = number;
            }
        }

        if (nFrom == null || isShared == true) {
            // "-1" and "-2" are never looked up as contacts.
            if (peerNumber.equalsIgnoreCase("-1") == false && peerNumber.equalsIgnoreCase("-2") == false) {

                displayName = PhoneHelper.getInstance().lookUpDisplayNameByNumber(numberKey);
                if (displayName == null) {   // do we have a local contact display name for key, if not display number
                    displayName = PhoneHelper.getInstance().formatPhoneNumber(number);
                    if (displayName.equals("") == true) {
                        if (number.equals("anonymous")) {
                            displayName = getString("anonymous_chat");
                        } else {
                            displayName = number;
                        }
                    } else {
                        if (number.equals("anonymous")) {
                            displayName = getString("anonymous_chat");
                        }
                    }
                }
            } else {
                displayName = "" + getID("string", "unknown");
            }
        } else {
            displayName = nFrom;
        }

        // A display number of "-1" or "-2", including the part after a team member's comma,
        // overrides any name found above.
        if (displayNumber.equalsIgnoreCase("-1") || displayNumber.equalsIgnoreCase("-2")) {
            displayName = "" + getID("string", "unknown");
        }

        return displayName;
    }

    private void manageDateSeparator(ChatMessage chatMessage,
                                     int position, TextView dateSeparator,
                                     TextView channelViewInfo, CardView cardView,
                                     ImageView callTypeIcon,
                                     TextView contactExtension) {

        try {

            if (channelViewInfo != null) {
                // for channels
                if (chatMessage.isChannel == true) {
                    channelViewInfo.setVisibility(View.VISIBLE);
                }
            }

            boolean showDateSeparator = false;
            // The decision for each row is cached in mRowStates, so it is computed once per
            // position and later binds of that position reuse it without looking at neighbours
            // again. The array must have at least as many entries as the adapter has items.
            switch (mRowStates[position]) {
                case 1: // separator shown
                    showDateSeparator = true;
                    break;
                case 2: // separator hidden
                    showDateSeparator = false;
                    break;
                default: // not yet checked
                    // The first row has no predecessor and always gets a separator.
                    if (position == 0) {
                        showDateSeparator = true;
                    } else {
                        // A row opens a new block when it is more than 10 minutes (600000 ms)
                        // after the previous row, or falls on another calendar day in the device
                        // time zone. For example, 10:00 then 10:11 is 660000 ms and shows a
                        // separator, 10:00 then exactly 10:10 does not, and 23:58 then 00:01 shows
                        // one because the day changed.
                        Long prevTimestamp = getItem(position - 1).getTimestampMSec();

                        Calendar prevTSDate = Calendar.getInstance();
                        prevTSDate.setTimeInMillis(prevTimestamp);

                        int prevDay = prevTSDate.get(Calendar.DAY_OF_YEAR);
                        int prevYear = prevTSDate.get(Calendar.YEAR);

                        Long timestampMilliseconds = getItem(position).getTimestampMSec();

                        Calendar curDate = Calendar.getInstance();
                        curDate.setTimeInMillis(timestampMilliseconds);

                        int curDay = curDate.get(Calendar.DAY_OF_YEAR);
                        int curYear = curDate.get(Calendar.YEAR);

                        // show a separator after a gap of more than 10 minutes or on another day
                        if ((timestampMilliseconds - prevTimestamp) > (10 * 60 * 1000) ||
                                (curDay != prevDay || curYear != prevYear)) {
                            showDateSeparator = true;
                        }
                    }
                    // Stores 1 for shown and 2 for hidden, matching the cases above.
                    mRowStates[position] = showDateSeparator ? 1 : 2;
                    break;
            }

            if (showDateSeparator) {

                Long timestamp = getItem(position).getTimestampMSec();

                Calendar curDate = Calendar.getInstance();
                curDate.setTimeInMillis(timestamp);

                // 6 * 24 * 60 * 60 * 1000 = 518400000 ms. Messages newer than that show weekday
                // and time; older ones also show day of month and month name.
                long sixDays = (long)6*24*60*60*1000; // days * hours * min * sec * mills
                long sixDaysAgo = System.currentTimeMillis() - sixDays;

                // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, which are the indexes
                // getWeekdays() fills.
                String dayOfTheWeek = (new DateFormatSymbols()).getWeekdays()[curDate.get(Calendar.DAY_OF_WEEK)];

                if (timestamp > sixDaysAgo)
                    dateSeparator.setText(dayOfTheWeek + " • " + DateUtils.formatDateTime(getContext(),
                        chatMessage.getTimestampMSec(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));
                else
                    dateSeparator.setText(dayOfTheWeek + ", " + curDate.get(Calendar.DAY_OF_MONTH) + " " + (new DateFormatSymbols()).getMonths()[curDate.get(Calendar.MONTH)] +
                        " • " + DateUtils.formatDateTime(getContext(),
                        chatMessage.getTimestampMSec(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));

                dateSeparator.setVisibility(View.VISIBLE);
            } else {
                ChatMessage currentChat = getItem(position);

                if (position != 0) {
                    ChatMessage prevChat = getItem(position - 1);

                    // Senders are compared by fromOrig when present, else by fromNumber. Values
                    // shorter than 6 characters count as extensions and get the company number and
                    // a comma in front, so an extension and its "companyNumber,extension" form
                    // compare equal.
                    String curFrom = currentChat.fromOrig != null ? currentChat.fromOrig : currentChat.fromNumber;
                    String prevFrom = prevChat.fromOrig != null ? prevChat.fromOrig : prevChat.fromNumber;

                    if (prevFrom.length() < 6)
                        prevFrom = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + prevFrom;
                    if (curFrom.length() < 6)
                        curFrom = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + curFrom;


                    if (curFrom.equals(prevFrom)) {
                        boolean otherFrom = false;
                        // Avatar, name and extension are hidden only when some earlier row is from
                        // me or has no channelInfo. If every earlier row is a peer channel event,
                        // the avatar stays visible even for a repeated sender.
                        for (int i=0; i<position; i++) {
                            if (getItem(i).isFromPeer == false || getItem(i).channelInfo == null) {
                                otherFrom = true;
                                break;
                            }
                        }

                        if (otherFrom == true) {

                            // same sender as the previous chat -> hide avatar and name
                            if (channelViewInfo != null) {
                                channelViewInfo.setVisibility(View.GONE);
                            }
                            if (cardView != null) {
                                cardView.setVisibility(View.GONE);
                            }
                            if (contactExtension != null) {
                                contactExtension.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                if (callTypeIcon != null)
                    callTypeIcon.refreshDrawableState();
                dateSeparator.setVisibility(View.GONE);
            }

        } catch (final Exception e) {
            e.printStackTrace();
            dateSeparator.setVisibility(View.GONE);

            if (cardView != null) {
                cardView.setVisibility(View.GONE);
            }
            if (contactExtension != null) {
                contactExtension.setVisibility(View.GONE);
            }
        }
    }

    /**
     * channelInfo holds an action word, optionally followed by one space and a "&"-separated list
     * of numbers, e.g. "addParticipant 201&202". It must not be null. The text starts with the
     * sender name, or my own display name when fromName is null.
     */
    public String getTextAboutChannelInfo(ChatMessage chatMessage) {

        String from = chatMessage.fromName;
        if (from == null)
            from = RESTFulHelper.getInstance().getDisplayName();

        String subscriber = null;
        String members = null;
        String[] fields = chatMessage.channelInfo.split("\\s+");
        if (fields.length == 2) { // add participant or remove participant
            subscriber = fields[1];

            // Each number becomes its contact name when known and stays raw otherwise. The list is
            // joined with ", " and the trailing separator is cut, so "201&202" with only 201 known
            // gives "<name of 201>, 202".
            String[] users = subscriber.split("&");
            for (String user : users) {
                if (members == null)
                    members = "";
                String dn = PhoneHelper.getInstance().lookUpDisplayNameByNumber(user);
                if (dn != null)
                    members += PhoneHelper.getInstance().lookUpDisplayNameByNumber(user) + ", ";
                else
                    members += user + ", ";
            }
            if (members == null)
                members = fields[1];
            else
                members = members.substring(0, members.length()-2);
        }

        String comment = from + " ";

        // Actions are found by substring in this order, so the first match wins.
        if (chatMessage.channelInfo.contains("removeParticipant")) {
            // When the sender is the subscriber, or the resolved list equals the sender name, the
            // text says the sender left instead of naming who was removed.
            if (subscriber != null && from != null && ((from.equals(subscriber) || members.equals(from)))) {
                comment += getString("channelLeaved");
            } else {
                comment += getString("channelRemoved1") + " " + members + " " + getString("channelRemoved2");
            }
        } else if (chatMessage.channelInfo.contains("addParticipant")) {
            if (subscriber != null && from != null && ((from.equals(subscriber) || members.equals(from)))) {
                comment += getString("channelJoinedFromHimSelf");
            } else if (members != null) {
                // More than one number selects the plural wording.
                if (subscriber.contains("&"))
                    comment += getString("channelInvitedParticipantsToJoined") + ": " + members;
                else
                    comment += getString("channelInvitedParticipantToJoined") + ": " + members;
            } else if (subscriber != null) {

                comment += getString("channelInvitedParticipantToJoined") + ": " + subscriber;
            } else {
                comment += getString("channelInvitedParticipantToJoined") + ": " + from;
            }
        } else if (chatMessage.channelInfo.contains("newmsg")) {
            // nothing to add for new messages
        } else if (chatMessage.channelInfo.contains("create")) {
            comment += getString("channelCreated");
        } else if (chatMessage.channelInfo.contains("setName ")) {
            // The split limit of 2 keeps spaces in the new value, so "setName Sales Team" gives
            // "Sales Team".
            comment += getString("channelSetName") + " " + chatMessage.channelInfo.split("setName ", 2)[1].trim();
        } else if (chatMessage.channelInfo.contains("setType ")) {
            comment += getString("channelSetPrivacy") + " " + chatMessage.channelInfo.split("setType ", 2)[1].trim();
        } else if (chatMessage.channelInfo.contains("setOnlyCreatorCanAddParticipant")) {
            // Any "true" in channelInfo selects the "only creator" wording.
            if (chatMessage.channelInfo.contains("true"))
                comment += getString("channelSetOnlyCreatorTrue");
            else
                comment += getString("channelSetOnlyCreatorFalse");
        }
        return comment;
    }

    private String getRandomUserPhoto() {
        // The upper bound of nextInt is exclusive, so the name ends in 1 to 7.
        return "default_picture_" + ThreadLocalRandom.current().nextInt(1, 8);
    }

}
