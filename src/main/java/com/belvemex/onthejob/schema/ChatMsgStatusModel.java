/*
 * Parses, updates and re-serializes the per-message recipient state kept on the server as one
 * string. StatusSummary holds an overall status plus RecipientStatus entries keyed by recipient id
 * in their serialized order. updateRecipient raises one recipient's state and merges its times,
 * recomputeStatus then derives the overall status, and serialize writes the same format back.
 * State 2 is tied to deliveredTime and state 3 to readTime.
 */
package com.belvemex.onthejob.schema;

import com.belvemex.onthejob.sync.shared.ServerConsts;

import java.util.LinkedHashMap;

public class ChatMsgStatusModel {

    private static String modelName = "ChatMsgStatusModel";

    public static class StatusSummary {
        public int status = 0;
        public LinkedHashMap<String, RecipientStatus> recipients = new LinkedHashMap<String, RecipientStatus>();

        /**
         * The text is the overall status followed by serialized recipients, all joined by
         * SEPARATOR2. A non-numeric first field throws NumberFormatException, and null leaves
         * status 0 with no recipients.
         */
        public StatusSummary(String recipientsStatusOnServer) {
            if (recipientsStatusOnServer != null) {
                String[] recipientStates = recipientsStatusOnServer.split(ServerConsts.SEPARATOR2);
                status = Integer.valueOf(recipientStates[0]);
                for(int i = 1; i < recipientStates.length; i++) {
                    String serializedRecipient = recipientStates[i];
                    RecipientStatus recipientStatus = new RecipientStatus(serializedRecipient);
                    recipients.put(recipientStatus.recipientId, recipientStatus);
                }
            }
        }

        public String serialize() {
            StringBuilder recipientsStatusOnServer = new StringBuilder();
            recipientsStatusOnServer.append(status);
            for (RecipientStatus recipientStatus : recipients.values()) {
                recipientsStatusOnServer.append(ServerConsts.SEPARATOR2);
                recipientsStatusOnServer.append(recipientStatus.serialize());
            }
            return recipientsStatusOnServer.toString();
        }

        /**
         * Unknown recipients and repeats of the current state change nothing. The state only
         * rises, yet times still merge when a lower state arrives, keeping the earliest nonzero
         * time: a recipient at state 3 with deliveredTime 500 that gets state 2 at 400 stays at 3
         * with deliveredTime 400. A read also fills a missing delivery time.
         */
        public StatusSummary updateRecipient(String recipientId, int newState, long newTime) {
            RecipientStatus recipientStatus = this.recipients.get(recipientId);
            if (recipientStatus != null && recipientStatus.state != newState) {
                if (newState > recipientStatus.state)
                    recipientStatus.state = newState;

                   if (newState == 2) {
                    if (recipientStatus.deliveredTime == 0)
                        recipientStatus.deliveredTime = newTime;
                    else
                        recipientStatus.deliveredTime = Math.min(recipientStatus.deliveredTime, newTime);
                } else if (newState == 3) {
                    if (recipientStatus.readTime == 0)
                        recipientStatus.readTime = newTime;
                    else
                        recipientStatus.readTime = Math.min(recipientStatus.readTime, newTime);
                       if (recipientStatus.deliveredTime == 0)
                           recipientStatus.deliveredTime = newTime;
                   }

                recomputeStatus();
            }
            return this;
        }

           /**
            * Status becomes 3 when every recipient is at 3, and 2 when every one is at 2 or 3;
            * otherwise it keeps its earlier value. States 3 and 2 give 2. With no recipients every
            * check passes, so status becomes 3.
            */
           public void recomputeStatus() {
               boolean allDelivered = true;
               boolean allRead = true;

               for (RecipientStatus recipientStatus : this.recipients.values()) {
                   if (recipientStatus.state != 3) {
                       allRead = false;
                       if (recipientStatus.state != 2) {
                           allDelivered = false;
                       }
                   }
               }

               if (allRead)
                   this.status = 3;
               else if (allDelivered)
                   this.status = 2;
           }

           /**
            * Null counts as status 0 without any parsing.
            */
           public static int statusOf(String recipientsStatusOnServer) {
               return recipientsStatusOnServer == null
                       ? 0
                       : new StatusSummary(recipientsStatusOnServer).status;
           }

    }

    public static class RecipientStatus {
        public String recipientId;
        public boolean flagged = true;
        public int state = 0;
        public long deliveredTime = 0;
        public long readTime = 0;

        /**
         * Expects exactly five SEPARATOR1 fields: id, flag as "1" or "0", state, delivered time,
         * read time. Any other count keeps the defaults, including a null recipientId, which
         * StatusSummary then uses as the map key.
         */
        public RecipientStatus(String serializedRecipient) {
            if (serializedRecipient != null) {
                String[] recipient = serializedRecipient.split(ServerConsts.SEPARATOR1);
                if (recipient.length == 5) {
                    this.recipientId = recipient[0];
                    this.flagged = "1".equals(recipient[1]);
                    this.state = Integer.valueOf(recipient[2]);
                    this.deliveredTime = Long.valueOf(recipient[3]);
                    this.readTime = Long.valueOf(recipient[4]);
                }
            }
        }

        /**
         * Writes the five fields in the same order the constructor reads them.
         */
        public String serialize() {
            return recipientId + ServerConsts.SEPARATOR1 + (flagged ? "1" : "0") + ServerConsts.SEPARATOR1 + state +
                ServerConsts.SEPARATOR1 + deliveredTime + ServerConsts.SEPARATOR1 + readTime;

        }
    }
}
