/*
 * Records the upload outcome of each launch for one build and shows it in Jenkins as a build
 * badge. setUploadStatus turns an upload status into a SessionStatus and stores it under the
 * session's launch id, so a later upload for the same launch replaces the earlier entry.
 * getSessions exposes the stored map to views. getUrlName returns the launch URL given at
 * construction, and that URL is where the badge points.
 */
package io.qameta.allure.jenkins;

import com.ixriza.ci.UploadSession;

import hudson.model.BuildBadgeAction;
import hudson.model.Hudson;

import io.qameta.allure.jenkins.callable.UploadResultsCallable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AllureBuildAction implements BuildBadgeAction {

    private final String launchUrl;
    /**
     * Keyed by launch id in a plain HashMap, so iteration order is unspecified and nothing
     * synchronizes concurrent updates.
     */
    private final Map<Long, SessionStatus> sessions;

    public AllureBuildAction(final String launchUrl) {
        this.launchUrl = launchUrl;
        this.sessions = new HashMap<>();
    }

    public String getIconFileName() {
        return AllurePlugin.getIconFilename();
    }

    public String getDisplayName() {
        return "Allure TestOps";
    }

    public void setUploadStatus(final UploadSession session,
                                final UploadResultsCallable.UploadStatus uploadStatus) {
        // An upload counts as failed if the status reports any errors or is flagged failed; for
        // example, errors=2 with isFailed()=false still gives failed=true.
        final boolean failed = uploadStatus.getErrors() > 0 || uploadStatus.isFailed();
        final SessionStatus sessionStatus = new SessionStatus(
                session.getLaunchId(), session.getJobRunId(), session.getSessionId())
                .setIgnored(uploadStatus.getIgnored())
                .setIndexed(uploadStatus.getIndexed())
                .setProcessed(uploadStatus.getProcessed())
                .setErrors(uploadStatus.getErrors())
                .setFailed(failed);
        // Replaces any status stored earlier for the same launch id.
        sessions.put(session.getLaunchId(), sessionStatus);
    }

    public Map<Long, SessionStatus> getSessions() {
        // Returns the live map, so a caller's changes show up in this action.
        return sessions;
    }

    public String getJenkinsResourcePath() {
        return Hudson.RESOURCE_PATH;
    }

    public String getUrlName() {
        return launchUrl;
    }

    /**
     * Holds a per-session snapshot of counts; each setter returns this so the calls can be chained
     * as in setUploadStatus.
     */
    public class SessionStatus implements Serializable {
        private long launchId;
        private long jobRunId;
        private long sessionId;
        private int ignored;
        private int indexed;
        private int errors;
        private int processed;
        /**
         * Stays null until setFailed is called.
         */
        private String statusIconPath;

        public SessionStatus(final long launchId, final long jobRunId, final long sessionId) {
            this.launchId = launchId;
            this.jobRunId = jobRunId;
            this.sessionId = sessionId;
            this.ignored = 0;
            this.indexed = 0;
            this.processed = 0;
            this.errors = 0;
        }

        public long getLaunchId() {
            return launchId;
        }

        public long getJobRunId() {
            return jobRunId;
        }

        public long getSessionId() {
            return sessionId;
        }


        public int getIgnored() {
            return ignored;
        }

        public SessionStatus setIgnored(final int ignored) {
            this.ignored = ignored;
            return this;
        }

        public int getIndexed() {
            return indexed;
        }

        public SessionStatus setIndexed(final int indexed) {
            this.indexed = indexed;
            return this;
        }

        public int getErrors() {
            return errors;
        }

        public SessionStatus setErrors(final int errors) {
            this.errors = errors;
            return this;
        }

        public int getProcessed() {
            return processed;
        }

        public SessionStatus setProcessed(final int processed) {
            this.processed = processed;
            return this;
        }

        public SessionStatus setFailed(final boolean failed) {
            // For example, failed=true yields RESOURCE_PATH + "/images/16x16/red.gif".
            final String icon = failed ? "red.gif" : "green.gif";
            this.statusIconPath = String.format("%s/images/16x16/%s", Hudson.RESOURCE_PATH, icon);
            return this;
        }

        public String getStatusIconPath() {
            return statusIconPath;
        }
    }

}
