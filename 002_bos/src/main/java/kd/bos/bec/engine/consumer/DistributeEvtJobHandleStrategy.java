package kd.bos.bec.engine.consumer;

public class DistributeEvtJobHandleStrategy {
}
