/*
 * Runs FlurryAgent.access$1400 with the stored agent and context only when the agent's w field is
 * false, then in every case runs FlurryAgent.access$2000 with the agent, the context and the flag.
 */
package com.flurry.android;

import android.content.Context;

final class AgentRunnable implements Runnable {
        private FlurryAgent agent;
        private Context context;
        private boolean flag;
        AgentRunnable(FlurryAgent agent, Context context, boolean flag) {
            this.agent = agent;
            this.context = context;
            this.flag = flag;
        }

        @Override
        public final void run() {
            if (!agent.w)
                FlurryAgent.access$1400(agent, context);

            FlurryAgent.access$2000(agent, context, flag);
        }
    }
