/*
 * Lays out the bill-flow graph from left to right by mapping the base renderer's main axis to X
 * and its cross axis to Y, so a node's cross-axis size is its height. Each edge enters its target
 * at the left side, halfway down, and each edge icon is offset using the source's right-middle
 * point and the target's left-middle point.
 */
package kd.bos.workflow.bizflow.graph.render;

import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bpmn.graph.model.GraphIcon;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.GraphicOffset;
import kd.bos.workflow.bpmn.model.SequenceFlow;

/**
 * <p>横向单据流转图生成器</p>
 */
public class HorizontalBillRelationGraphRender extends AbstractBillRelationGraphRender {

    public HorizontalBillRelationGraphRender() {
        super();
    }

    public HorizontalBillRelationGraphRender(int stackLmit) {
        super(stackLmit);
    }

    /**
     * For example, a node at x = 40 puts the next column at 40 + 216 + 80 = 336.
     */
    @Override
    protected int getLocationX(int x) {
        // 节点宽度 + 节点水平间距
        return x + 216 + 80;
    }

    /**
     * Only Y is reset, because X is the main axis here and is managed by the base renderer.
     */
    @Override
    protected void resetCrossAxisLocation(int x, int y) {
        locY = y;
    }

    @Override
    protected int getNodeCrossAxisWidth(BillRelation node) {
        return node.getHeight();
    }

    @Override
    protected int getCrossAxisLocation() {
        return locY;
    }

    @Override
    protected int getMainAxisLocation() {
        return locX;
    }

    @Override
    protected void setCrossAxisLocation(int location) {
        locY = location;
    }

    @Override
    protected void setNodeMainAxisLocation(BillRelation node, int location) {
        node.setX(location);
    }

    @Override
    protected void setNodeCrossAxisLocation(BillRelation node, int location) {
        node.setY(location);
    }

    @Override
    protected void setNodeCrossAxisGraphicInfo(GraphicInfo info, int location) {
        info.setY(location);
    }

    @Override
    protected int getNodeCrossAxisLocation(BillRelation node) {
        return node.getY();
    }

    @Override
    protected SequenceFlow createSequenceFlow(BpmnModel bpmnModel, FlowElement source, FlowElement target) {
        // The entry settings are appended after the base style, so the style the base renderer
        // builds stays in front of them.
        SequenceFlow sequenceFlow = super.createSequenceFlow(bpmnModel, source, target);
        // 设置连线的出入口
        sequenceFlow.setStyle(String.format("%sentryX=0;entryY=0.5;", sequenceFlow.getStyle()));
        return sequenceFlow;
    }

    @Override
    protected void createIconGraphicOffset(GraphIcon icon, GraphicInfo source, GraphicInfo target) {
        double x1 = source.getX() + source.getWidth();
        double y1 = source.getY() + source.getHeight() / 2D;
        double x2 = target.getX();
        double y2 = target.getY() + target.getHeight() / 2D;
        // The horizontal offset is a quarter of the gap plus half the icon width. For columns 80
        // apart and a 16-wide icon, x = 20 + 8 = 28, which is applied as -28. The vertical offset
        // is half the height difference adjusted by half the icon height, and its sign depends on
        // whether the target sits lower or higher.
        double x = (x2 - x1) / 4D + icon.getWidth() / 2D;
        if (y2 >= y1) {
            double y = (y2 - y1) / 2D + icon.getHeight() / 2D;
            icon.setOffset(new GraphicOffset(0D - x, 0D - y));
        } else {
            double y = (y1 - y2) / 2D - icon.getHeight() / 2D;
            icon.setOffset(new GraphicOffset(0D - x, y));
        }
    }
}
