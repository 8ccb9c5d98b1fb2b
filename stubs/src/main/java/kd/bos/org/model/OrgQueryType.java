// Stand-in for the host platform: how an organisation look-up relates the result to the given user/org.
package kd.bos.org.model;

public enum OrgQueryType {
    SUPERIOR_OF_USER_MAIN_JOB
}
