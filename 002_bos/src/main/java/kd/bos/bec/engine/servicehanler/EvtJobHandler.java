package kd.bos.bec.engine.servicehanler;

public interface EvtJobHandler {
}
