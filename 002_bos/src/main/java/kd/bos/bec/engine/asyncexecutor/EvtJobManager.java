package kd.bos.bec.engine.asyncexecutor;

public class EvtJobManager {
}
