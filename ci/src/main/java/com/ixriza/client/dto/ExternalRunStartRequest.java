/*
 * Request body for starting a job run. It groups the project id with nested launch, CI, job and
 * job-run descriptions, each a chainable Lombok bean, so the whole tree can be built in one
 * expression. The two Parameter classes differ in meaning: a job parameter carries a default
 * value, while a job-run parameter carries the value used in that run.
 */
package com.ixriza.client.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ExternalRunStartRequest {

    private Long projectId;

    private Launch launch;

    private Ci ci;

    private Job job;

    private JobRun jobRun;

    @Data
    @Accessors(chain = true)
    public static class Launch {

        /**
         * Id of an existing launch. The name and tags sit beside it for the case where a launch is
         * described rather than named by id.
         */
        private Long id;

        private String name;

        private List<String> tags;
    }

    /**
     * Identifies the CI server by its endpoint and a type string.
     */
    @Data
    @Accessors(chain = true)
    public static class Ci {

        private String endpoint;

        private String type;
    }

    /**
     * The job as the CI knows it: the CI's own uid, a name, a url and its declared parameters.
     */
    @Data
    @Accessors(chain = true)
    public static class Job {

        private String uid;

        private String name;

        private String url;

        private List<Parameter> parameters;

        @Data
        @Accessors(chain = true)
        public static class Parameter {

            private String name;

            private String defaultValue;
        }
    }

    /**
     * One run of the job, with its own id, uid, name, url and the parameter values it ran with.
     */
    @Data
    @Accessors(chain = true)
    public static class JobRun {

        private Long id;

        private String uid;

        private String name;

        private String url;

        private List<Parameter> parameters;

        @Data
        @Accessors(chain = true)
        public static class Parameter {

            private String name;

            private String value;
        }
    }
}
