package kd.bos.bec.service.formplugin;

public class EvtTriggerHttpCfgPlugin {
}
