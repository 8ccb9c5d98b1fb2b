// Stand-in for the host platform: a join of two DataSets being described.
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    JoinDataSet selectLeftFields(String[] leftFields);

    DataSet finish();
}
