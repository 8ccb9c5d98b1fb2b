// Stand-in for the host platform: how a person look-up relates the result to the given person/org.
package kd.bos.permission.model;

public enum PersonQueryType {
    MANAGER_OF_SUPERIOR, MANAGER_OF_INDIRECT_SUPERIOR, MANAGER_OF_ORG,
    ALL_OF_EQUATIVE, ALL_OF_SUBORDINATE, ALL_OF_INDIRECT_SUBORDINATE
}
