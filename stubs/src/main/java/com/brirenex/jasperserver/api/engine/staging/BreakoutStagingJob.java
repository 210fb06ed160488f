package com.brirenex.jasperserver.api.engine.staging;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Stand-in for the host server's breakout staging job (the server is not part of this program), which
 * re-stages the data of a staged topic (job data "uri") when the topic is saved in place. The stand-in
 * stages nothing.
 */
public class BreakoutStagingJob implements Job {

    public void execute(JobExecutionContext context) {
    }
}
