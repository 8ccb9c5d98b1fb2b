package kd.bos.workflow.design.graph.model;

public class GraphModel {
}
