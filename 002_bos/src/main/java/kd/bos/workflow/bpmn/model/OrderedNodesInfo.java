/*
 * Precomputes two maps for the main process of a BPMN model, each from a node id to the ids of its
 * direct neighbours. Predecessors are found by walking incoming flows back from the first end
 * event, and successors by walking outgoing flows forward from the first start event. Both maps
 * are built once in the constructor and are only read afterwards. Follow queries run a
 * breadth-first search over the successor map, and predecessor queries run a depth-first search
 * over the predecessor map. getPreviousNodes first finds loops through the target, so that nodes
 * lying after it on a loop are not reported as its predecessors.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OrderedNodesInfo {

    private Log log = LogFactory.getLog(this.getClass());

    /**
     * Set to the id of the first start event by initFollowNodesMap; it keeps its initial value
     * when there is no main process or no start event, and loop detection begins from it.
     */
    private String startId = "";
    /**
     * Holds an entry only for nodes reached backwards from the first end event; a node missing
     * here has no predecessors as far as the queries are concerned.
     */
    private Map<String, Set<String>> previousNodesMap;
    /**
     * Holds an entry only for nodes reached forwards from the first start event; self-loops are
     * never stored.
     */
    private Map<String, Set<String>> followNodesMap;

    /**
     * Both maps are filled only here, so later changes to the model are not reflected in this
     * instance.
     */
    public OrderedNodesInfo(BpmnModel bpmnModel){

        this.previousNodesMap = new HashMap<>();
        this.followNodesMap = new HashMap<>();

        this.initPreviousNodesMap(bpmnModel);
        this.initFollowNodesMap(bpmnModel);
    }

    public Set<String> getPreviousNodeIds(BpmnModel bpmnModel, String nodeId){
        // No ids are ignored on this path, so on a loop the nodes that come after nodeId are also
        // returned as predecessors.
        return this.getPreviousNodeIds(nodeId, new HashSet<>());
    }

    /**
     * 获得指定节点之前所有节点
     */
    private Set<String> getPreviousNodeIds(String nodeId, Set<String> ignoreNodeIds){

        Set<String> ids = new LinkedHashSet<>();
        this.addPreviousNodeIds(ids, nodeId, ignoreNodeIds);
        // A cycle can lead the search back to nodeId itself, so it is removed to leave only the
        // strict predecessors.
        ids.remove(nodeId);
        return ids;
    }

    /**
     * 获得多条路径上的节点，如一个节点的下一步节点中有多个条件分支，可统一调用此方法获得该节点分支上所有前置节点
     */
    public List<FlowElement> getPreviousNodes(BpmnModel bpmnModel, String nodeId){

        Map<String, List<String>> circlePaths = new HashMap<>();
        // The search runs from the start event, because only loops on a route that passes through
        // nodeId are recorded.
        this.initCirclePaths(circlePaths, this.startId, nodeId);

        // For example, with loop B->C->D->B and nodeId C, the result is {D}; D reaches C only by
        // going round the loop, so it is excluded from the predecessor search.
        Set<String> circleFollowIds = this.getCircleFollowIds(nodeId, circlePaths);

        Set<String> ids = this.getPreviousNodeIds(nodeId, circleFollowIds);
        List<FlowElement> prevNodes = new ArrayList<>(ids.size());
        FlowElement node;
        for(String id : ids){
            node = bpmnModel.getFlowElement(id);
            // Ids from the predecessor map may not resolve in the model passed in; these are
            // logged and left out.
            if(node == null){
                this.log.info(id + " not exist!");
                continue;
            }
            prevNodes.add(node);
        }
        return prevNodes;
    }

    private Set<String> getCircleFollowIds(String nodeId, Map<String, List<String>> circlePaths){

        Set<String> circleFollowIds = new HashSet<>(16);
        for(List<String> paths : circlePaths.values()){

            // For example, the path [B, C, D] with nodeId C at index 1 adds D; loops that do not
            // contain nodeId add nothing.
            int index = paths.indexOf(nodeId);
            if(index > -1){
                for(int i = index + 1; i < paths.size(); ++i){
                    circleFollowIds.add(paths.get(i));
                }
            }
        }
        return circleFollowIds;
    }

    public Set<String> getFollowNodeIds(String nodeId){

        Set<String> ids = new LinkedHashSet<>();

        Queue<String> queue = new LinkedList<>();
        // The start node is queued but never added to the result, so a loop back to it does not
        // list it as its own follower.
        queue.offer(nodeId);

        this.addFollowNodeIds(queue, ids, nodeId);
        return ids;
    }

    public List<FlowElement> getFollowNodes(BpmnModel bpmnModel, String nodeId){

        Set<String> ids = this.getFollowNodeIds(nodeId);
        List<FlowElement> followNodes = new ArrayList<>(ids.size());
        for(String id : ids){

            followNodes.add(bpmnModel.getFlowElement(id));
        }
        return followNodes;
    }

    private void addFollowNodeIds(Queue<String> queue, Set<String> followNodeIds, String nodeId) {

        while (!queue.isEmpty()) {
            String nid = queue.poll();
            // Skipping ids already collected ends cycles; if a loop returns to the start node, it
            // is expanded once more, but its successors are then skipped here.
            if (followNodeIds.contains(nid)) {
                this.log.info(String.format("nodeId %s in followNodesMap...", nid));
                continue;
            }

            if(!nodeId.equals(nid)) {

                followNodeIds.add(nid);
            }

            Set<String> nodeIds = this.followNodesMap.get(nid);
            if(nodeIds == null || nodeIds.isEmpty()){

                continue;
            }
            for(String id : nodeIds){
                // An id already waiting is not queued twice; the result keeps breadth-first order,
                // with the nearest followers first.
                if(queue.contains(id)){
                    this.log.info(String.format("nodeId %s in queue...", id));
                    continue;
                }
                queue.offer(id);
            }

        }

    }

    private void addPreviousNodeIds(Set<String> previousNodeIds, String nodeId, Set<String> ignoreNodeIds){

        Set<String> nodeIds = this.previousNodesMap.get(nodeId);
        if(nodeIds == null || nodeIds.isEmpty()){

            return;
        }

        for(String id : nodeIds){
            if(ignoreNodeIds.contains(id)){
                continue;
            }
            // Set.add returns false for an id already collected, so each node is expanded at most
            // once and cycles stop the recursion.
            if(previousNodeIds.add(id)){

                addPreviousNodeIds(previousNodeIds, id, ignoreNodeIds);
            }
        }
    }

    private void initFollowNodesMap(BpmnModel bpmnModel){

        Process process = bpmnModel.getMainProcess();
        if(process != null){
            List<StartEvent> events = process.findFlowElementsOfType(StartEvent.class);
            if(events.isEmpty()){

                this.log.info("no startevent!");
                return;
            }

            // Only the first start event is used; nodes reachable only from other start events get
            // no successor entry.
            StartEvent start = events.get(0);
            this.startId = start.getId();

            this.initFollowNodes(start);
        }
    }

    private void initCirclePaths(Map<String, List<String>> circlePaths, String startId, String targetId){

        Stack<String> paths = new Stack<>();

        this.findCirclePath(circlePaths, paths, startId, targetId);
    }

    /**
     * Depth-first search in which paths holds the current route (the start node itself is not
     * pushed); a successor already on the stack closes a loop, made of the stack from that
     * successor to the top.
     */
    private void findCirclePath(Map<String, List<String>> circlePaths, Stack<String> paths, String nodeId, String targetId){

        Set<String> followIds = this.followNodesMap.get(nodeId);
        if(followIds == null){
            return;
        }
        for(String id : followIds){

            int index = paths.indexOf(id);
            if(index > -1){

                // A loop is kept only if the target is somewhere on the current route; loops that
                // do not contain the target are later ignored by getCircleFollowIds.
                if(paths.contains(targetId)){

                    List<String> temp = paths.subList(index, paths.size());
                    List<String> keys = new ArrayList<>(temp);
                    // The key is a sorted copy, so [C, D, B] and [B, C, D] both give "[B, C, D]"
                    // and a loop found from another entry point is stored once; the stored value
                    // keeps traversal order.
                    Collections.sort(keys);
                    String key = String.valueOf(keys);
                    if(!circlePaths.containsKey(key)) {

                        circlePaths.put(key, new ArrayList<>(temp));
                    }
                }
                // The search does not descend into a node already on the route, which keeps it
                // finite.
                continue;
            }
            paths.add(id);
            this.findCirclePath(circlePaths, paths, id, targetId);
            // Popping restores the route, so each sibling branch sees only its own path.
            paths.pop();
        }
    }

    private void initPreviousNodesMap(BpmnModel bpmnModel){

        Process process = bpmnModel.getMainProcess();
        if(process != null){
            List<EndEvent> events = process.findFlowElementsOfType(EndEvent.class);
            if(events.isEmpty()){

                this.log.info("no endevent!");
                return;
            }

            // Only the first end event is used as the root of the backward walk.
            EndEvent end = events.get(0);
            this.initPreviousNodes(end);
        }
    }

    private void initFollowNodes(FlowNode node){

        // The entry is stored before recursing, so on a cycle this check returns at once and each
        // node is processed once.
        if(this.followNodesMap.containsKey(node.getId())){
            return;
        }

        List<SequenceFlow> outgoingFlows = node.getOutgoingFlows();

        List<FlowElement> followNodes = new ArrayList<>(outgoingFlows.size());
        Set<String> followNodeIds = new LinkedHashSet<>(outgoingFlows.size());

        for(SequenceFlow flow : outgoingFlows){

            if(flow.getTargetRef() == null){

                this.log.info(flow.getId() + "no target!");
                continue;
            }

            // A flow whose target equals the node itself, ignoring case, is left out, so
            // self-loops never enter the map; a node with a null id gets an empty set.
            if(node.getId() != null && !node.getId().equalsIgnoreCase(flow.getTargetRef())) {

                followNodes.add(flow.getTargetFlowElement());
                followNodeIds.add(flow.getTargetRef());
            }
        }

        this.followNodesMap.put(node.getId(), followNodeIds);

        for(FlowElement element : followNodes){
            // Only FlowNode targets are walked further; other targets are listed as ids but get no
            // entry of their own.
            if(element instanceof FlowNode){
                this.initFollowNodes((FlowNode)element);
            }
        }
    }

    /**
     * Works like initFollowNodes but over incoming flows and source refs, filling
     * previousNodesMap.
     */
    private void initPreviousNodes(FlowNode node){

        if(this.previousNodesMap.containsKey(node.getId())){
            return;
        }

        List<SequenceFlow> incomingFlows = node.getIncomingFlows();

        List<FlowElement> prevNodes = new ArrayList<>(incomingFlows.size());
        Set<String> prevNodeIds = new LinkedHashSet<>(incomingFlows.size());

        for(SequenceFlow flow : incomingFlows){

            if(flow.getSourceRef() == null){

                this.log.info(flow.getId() + "no source!");
                continue;
            }

            if(node.getId() != null && !node.getId().equalsIgnoreCase(flow.getSourceRef())) {

                prevNodes.add(flow.getSourceFlowElement());
                prevNodeIds.add(flow.getSourceRef());
            }
        }

        this.previousNodesMap.put(node.getId(), prevNodeIds);

        for(FlowElement element : prevNodes){

            if(element instanceof FlowNode){
                this.initPreviousNodes((FlowNode)element);
            }
        }
    }
}
