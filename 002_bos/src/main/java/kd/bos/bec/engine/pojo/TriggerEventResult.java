package kd.bos.bec.engine.pojo;

public class TriggerEventResult {
}
