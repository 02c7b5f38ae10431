package org.apache.hadoop.hbase.hindex.global.cache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.Stoppable;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.PrefixFilter;
import org.apache.hadoop.hbase.hindex.global.common.GlobalIndexClientUtils;
import org.apache.hadoop.hbase.hindex.global.common.HIndexSpecification;
import org.apache.hadoop.hbase.hindex.global.common.IndexState;
import org.apache.hadoop.hbase.hindex.global.protobuf.generated.HIndexProtos;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hbase.thirdparty.com.google.protobuf.InvalidProtocolBufferException;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for reading and writing global index metadata in the index meta table.
 */
@InterfaceAudience.Private
public class IndexBuildManager implements Stoppable {

  /**
   * The int is compared against single row key bytes, which widen to int, so the delimiter must
   * stay an ASCII byte to match.
   */
  public static final int DELIMITER = ',';
  public static final String DELIMITER_STRING = ",";
  public static final String INDEX_META_SCANNER_CACHING = "index.meta.scanner.caching";

  public static final String INDEX_META_FAMILY_STR = "gsi";
  public static final byte[] INDEX_META_FAMILY = Bytes.toBytes(INDEX_META_FAMILY_STR);
  public static final byte[] INDEX_STATE_COLUMN = Bytes.toBytes("state");
  public static final byte[] INDEX_SPEC_COLUMN = Bytes.toBytes("spec");
  public static final byte[] INDEX_COLUMNS = Bytes.toBytes("index_columns");
  public static final byte[] COVERED_COLUMNS = Bytes.toBytes("covered_columns");

  /**
   * All index metadata of every user table lives in this one system namespace table, one row per
   * index.
   */
  public static final TableName INDEX_META_TABLE = TableName
      .valueOf(NamespaceDescriptor.SYSTEM_NAMESPACE_NAME_STR + ':'
          + "hindex");
  private static final Logger LOGGER = LoggerFactory.getLogger(IndexBuildManager.class);

  private static final IndexDataFilter NO_FILTER = new IndexDataFilter() {
    @Override
    public boolean collect(ImmutableBytesWritable indexName) {
      return true;
    }
  };

  /**
   * A single shared instance, so every caller sees the same metadata cache and stop flag.
   */
  private static final IndexBuildManager MANAGER = new IndexBuildManager();
  // Returned when the index meta table does not exist
  public final static ConcurrentHashMap<ImmutableBytesWritable, IndexMaintainer> EMPTY_INDEX_META_MAP =
      new ConcurrentHashMap<ImmutableBytesWritable, IndexMaintainer>();
  private boolean isStopped;
  /* Cache holding all the necessary data for the indices of each table*/
  private GlobalIndexMetaDataCache metaDataCache;

  private IndexBuildManager() {
    this.metaDataCache = GlobalIndexMetaDataCache.newInstance();
  }

  public static IndexBuildManager getInstance() {
    return MANAGER;
  }

  public GlobalIndexMetaDataCache getIndexCache() {
    return this.metaDataCache;
  }

  /**
   * Gets the index Meta data(List of IndexMaintainers) for the specified table.
   * Reads the data from the index meta table.
   * @param connection  HConnection instance to connect to the HBase Cluster
   * @param dataTableName table for which Index Meta Data Should be retrieved
   * @return {@link GlobalIndexMetaData} which encloses Index Meta data
   * @throws IOException
   */
  public static GlobalIndexMetaData getIndexMetaData(Connection connection,
      TableName dataTableName)
      throws IOException {
    ConcurrentMap<ImmutableBytesWritable, IndexMaintainer> indexMap =
        IndexBuildManager.getIndexMaintainer(connection, dataTableName);
    return new GlobalIndexMetaData(dataTableName.toBytes(),
        new ArrayList<>(indexMap.values()));
  }

  /**
   * Puts a record for newly created index to hindex
   * @param tableName table name of user table
   * @param specification the specification of the index.
   * @param state the initial state of the index.
   * @return Put the put object to be used in the hbase:hindex
   */
  public static Put makePutForAddIndex(TableName tableName, HIndexSpecification specification,IndexState state) {

    // The row key is "<table name>,<index name>", as built by makeIndexRowKey.
    Put p = new Put(makeIndexRowKey(tableName, specification.getName().get()));

    p.addColumn(INDEX_META_FAMILY, INDEX_SPEC_COLUMN,
        HIndexSpecification.toPB(specification).toByteArray());
    // The state is stored as exactly one byte; parseResultAndGetIndexMetaData rejects any other
    // length.
    p.addColumn(INDEX_META_FAMILY, INDEX_STATE_COLUMN, new byte[]{state.getState()});
    p.addColumn(INDEX_META_FAMILY, INDEX_COLUMNS,
        specification.getIndexColumns().toString().getBytes());
    p.addColumn(INDEX_META_FAMILY, COVERED_COLUMNS,
        specification.getCoveredColumns().toString().getBytes());
    return p;
  }

  public static Put makePutForIndexSpec(TableName tableName, HIndexSpecification specification) {

    // Only the spec column is written, so the state and column columns already in the row stay
    // unchanged.
    Put p = new Put(makeIndexRowKey(tableName, specification.getName().get()));

    p.addColumn(INDEX_META_FAMILY, INDEX_SPEC_COLUMN,
        HIndexSpecification.toPB(specification).toByteArray());

    return p;
  }
  /**
   * Gets the Index metaData for all the indices associated with the given table.
   *
   * @param conn  HConnection instance to connect to the HBase Cluster
   * @param dataTableName  table for which Index Meta Data Should be retrieved
   * @return ConcurrentMap<ImmutableBytesWritable,IndexMaintainer> which encloses Index name and
   * their IndexMaintainer
   * @throws IOException
   */
  public static ConcurrentMap<ImmutableBytesWritable, IndexMaintainer> getIndexMaintainer(Connection conn,
      TableName dataTableName)
      throws IOException {
    CollectingTableIndexVisitor visitor = new CollectingTableIndexVisitor(NO_FILTER, dataTableName);
    try {
      // The prefix is the table name plus the delimiter, so a table named "t" does not also pick
      // up rows of a table named "t1".
      byte[] startRow = new byte[dataTableName.getName().length + 1];
      System.arraycopy(dataTableName.getName(), 0, startRow, 0, dataTableName.getName().length);
      startRow[dataTableName.getName().length] = DELIMITER ;

      // setRowPrefixFilter is used here only to derive the stop row, the prefix with its last byte
      // raised by one, which bounds the scan.
      Scan scan = new Scan().setRowPrefixFilter(startRow);

      fullScan(conn, visitor, startRow, scan.getStopRow());
    } catch (TableNotFoundException tnfe) {
      LOGGER.debug("hbase:hindex table doesn't exist, returning empty index metadata");
      return EMPTY_INDEX_META_MAP;
    } catch (IOException e) {
      LOGGER.error("Error reloading all IndexMetaData", e);
      throw e;
    }
    return visitor.getTableIndexesMetaData();
  }

  /**
   * A {@link Visitor} that collects content out of passed {@link Result}.
   */
  static class CollectAllVisitor implements Visitor {
    final List<Result> results = new ArrayList<>();

    public CollectAllVisitor() {
      super();
    }

    @Override
    public boolean visit(Result r) throws IOException {
      // Empty results are skipped but do not stop the scan.
      if (r ==  null || r.isEmpty()) {
        return true;
      }
      add(r);
      return true;
    }

    void add(Result r) {
      this.results.add(r);
    }

    List<Result> getResults() {
      return this.results;
    }
  }

  /**
   * Collects the index metadata of one table, keeping the indexes accepted by the filter.
   * Stops at the first row belonging to another table.
   */
  static class CollectingTableIndexVisitor implements Visitor {
    private ConcurrentMap<ImmutableBytesWritable, IndexMaintainer> tableIndexMap =
        new ConcurrentHashMap<>();
    private IndexDataFilter filter;
    private TableName tableName;

    public CollectingTableIndexVisitor(IndexDataFilter filter, TableName tableName) {
      this.filter = filter;
      this.tableName = tableName;
    }

    @Override
    public boolean visit(Result result) throws IOException {
      if (result ==  null || result.isEmpty()) {
        return true;
      }
      byte[] rowKey = result.getRow();
      Pair<String, byte[]> tableNameAndIndexNamePair = parseIndexRowKey(rowKey);
      // Returning false ends the scan, since rows are sorted by key and rows of one table are
      // contiguous after its prefix.
      if (!tableNameAndIndexNamePair.getFirst().equals(tableName.getNameAsString())) {
        return false;
      }
      ImmutableBytesWritable indexName =
          new ImmutableBytesWritable(tableNameAndIndexNamePair.getSecond());
      // A row that fails the filter is still not parsed, so bad metadata in a skipped index is not
      // reported here.
      if (filter.collect(indexName)) {
        IndexMaintainer index = parseResultAndGetIndexMetaData(result);
        tableIndexMap.put(indexName, index);
      }

      //regardless of whether the index is accepted or not, we return true since the index
      //for one table occur together
      return true;
    }

    ConcurrentMap<ImmutableBytesWritable, IndexMaintainer> getTableIndexesMetaData() {
      return this.tableIndexMap;
    }
  }

  interface IndexDataFilter {
    /**
     * @return true if the index with the given name should be collected
     */
    boolean collect(ImmutableBytesWritable indexName);
  }

  /**
   * Implementations 'visit' a catalog table row.
   */
  public interface Visitor {
    /**
     * Visit the catalog table row.
     *
     * @param r A row from catalog table
     * @return True if we are to proceed scanning the table, else false if we are to stop now.
     */
    boolean visit(final Result r) throws IOException;
  }

  /**
   * Scans the whole index meta table and returns all its rows.
   */
  public static List<Result> fullScan(Connection c) throws IOException{
    CollectAllVisitor v = new CollectAllVisitor();
    fullScan(c, v, null, null);
    return v.getResults();
  }

  public static void fullScan(Connection connection,
      final Visitor visitor, final byte[] startrow, final byte[] stopRow) throws IOException {
    Scan scan = new Scan();
    // The caching setting is applied only on a scan without a start row, that is, on a full table
    // scan.
    if (startrow != null) {
      scan.withStartRow(startrow);
    } else {
      int caching = connection.getConfiguration().getInt(INDEX_META_SCANNER_CACHING, 50);
      scan.setCaching(caching);
    }
    if (stopRow != null) {
      scan.withStopRow(stopRow);
    }

    scan.addFamily(INDEX_META_FAMILY);
    try (Table indexMetaTable = getIndexMetaHTable(connection)) {
      try (ResultScanner scanner = indexMetaTable.getScanner(scan)) {
        Result data;
        while ((data = scanner.next()) != null) {
          // Stop at the first empty result.
          if (data.isEmpty()) {
            break;
          }
          // Break if visit returns false.
          if (!visitor.visit(data)) {
            break;
          }
        }
      }
    }
  }

  public static Table getIndexMetaHTable(final Connection connection)
      throws IOException {
    // A null connection gets an explicit message instead of a bare dereference further on.
    if (connection == null) {
      throw new NullPointerException("No connection");
    } else if (connection.isClosed()) {
      throw new IOException("connection is closed");
    }
    return connection.getTable(INDEX_META_TABLE);
  }

  public static IndexMaintainer parseResultAndGetIndexMetaData(Result result)
      throws InvalidProtocolBufferException, IOException {

    byte[] stateData = result.getValue(INDEX_META_FAMILY, INDEX_STATE_COLUMN);

    String rowKey = Bytes.toString(result.getRow());

    // Row key is "<table name>,<index name>"
    String[] tableAndIndex = rowKey.split(DELIMITER_STRING);
    byte[] userTableName =
        Bytes.toBytes(tableAndIndex[0]);
    byte[] indexName = Bytes.toBytes(tableAndIndex[1]);
    // The state cell must exist and hold exactly one byte; otherwise the row is reported as
    // inconsistent.
    if (stateData != null && stateData.length == 1) {
      byte[] indexspecBytes = result.getValue(INDEX_META_FAMILY, INDEX_SPEC_COLUMN);
      if (indexspecBytes == null) {
        throw new IllegalStateException("For row " + rowKey
            + ", index specification data is null or empty. Check " + INDEX_META_TABLE
            + " table for data consistency.");
      }

      HIndexSpecification idxSpec = HIndexSpecification
          .fromPB(HIndexProtos.HIndexSpecification.parseFrom(indexspecBytes));
      IndexState state = IndexState.get(stateData[0]);
      TableName indexTableName = GlobalIndexClientUtils
          .getIndexTableName(userTableName, indexName);
      return new IndexMaintainer(idxSpec, new ImmutableBytesWritable(indexName),
          indexTableName, state);
    } else {
      throw new IllegalStateException("For row " + rowKey + ", index state data "
          + Bytes.toString(stateData) + " is invalid. Check " + INDEX_META_TABLE
          + " table for data consistency.");
    }
  }

  static Pair<String/*TableName*/, byte[] /*IndexName*/> parseIndexRowKey(byte[] rowKey)
      throws IOException {
    // Only the first delimiter splits the key, so a table name may not contain the delimiter while
    // an index name may.
    int offset = -1;
    for (int i = 0; i < rowKey.length; i++) {
      if (rowKey[i] == DELIMITER) {
        offset = i;
        break;
      }
    }
    if (offset == -1) {
      throw new IOException("Invalid IndexMeta Row Key : " + Bytes.toStringBinary(rowKey));
    }
    // For "t1,idx" the delimiter sits at offset 2, giving table "t1" of 2 bytes and index "idx" of
    // 6 - 2 - 1 = 3 bytes.
    byte[] tableName = new byte[offset];
    System.arraycopy(rowKey, 0, tableName, 0, offset);
    byte[] indexName = new byte[rowKey.length - offset - 1];
    System.arraycopy(rowKey, offset + 1, indexName, 0, indexName.length);
    return new Pair<>(Bytes.toString(tableName), indexName);
  }

  public static byte[] makeIndexRowKey(TableName dataTable, byte[] indexName) {
    // An empty index name is rejected because the key would then be just "<table>," and name no
    // index.
    if (dataTable == null || indexName == null || indexName.length == 0)
    { throw new IllegalArgumentException("Invalid arguments: TableName=" + dataTable + ", indexName="
      + Bytes.toString(indexName));
    }

    byte[] tNameBytes = dataTable.getName();
    // For table "t1" and index "idx" the key has 2 + 3 + 1 = 6 bytes: "t1,idx".
    byte[] putRowArray = new byte[tNameBytes.length + indexName.length + 1];
    System.arraycopy(tNameBytes, 0, putRowArray, 0,
        tNameBytes.length);
    putRowArray[tNameBytes.length] = DELIMITER;
    System.arraycopy(indexName, 0, putRowArray,
        tNameBytes.length + 1, indexName.length);
    return putRowArray;
  }

  /**
   * Creates index delete in the <code>hbase:hindex</code> for deleting index.
   * @param dataTable data table name
   * @param indexName index name
   * @return Delete a Delete record for unregisteration the index.
   * @throws IllegalArgumentException if the table name is null or the index name is null or empty.
   */
  public static Delete makeIndexMetaDeleteForIndex(TableName dataTable,
      byte[] indexName) {
    return new Delete(makeIndexRowKey(dataTable, indexName));
  }

  public static void deleteToMetaTable(final Connection connection,
      final List<Delete> deletes)
      throws IOException {
    try (Table table = getIndexMetaHTable(connection)) {
      // Each mutation is logged as JSON only when debug logging is on.
      debugLogMutation(deletes);
      table.delete(deletes);
    }
  }

  private static void debugLogMutation(List<? extends Mutation> mutations) throws IOException {
    if (!LOGGER.isDebugEnabled()) {
      return;
    }
    for (Mutation mutation : mutations) {
      LOGGER.debug("{} {}", mutation.getClass().getSimpleName(), mutation.toJSON());
    }
  }

  public static Put makeIndexMetaPutForState(TableName tableName, byte[] indexName,
      IndexState state) {
    Put put = new Put(makeIndexRowKey(tableName, indexName));
    put.addColumn(INDEX_META_FAMILY, INDEX_STATE_COLUMN, new byte[]{state.getState()});
    return put;
  }

  public static void putsToIndexMetaTable(final Connection connection,
      final List<Put> ps)
      throws IOException {
    Table t = getIndexMetaHTable(connection);
    try {
      t.put(ps);
    } finally {
      t.close();
    }
  }
  public static void deleteFromIndexMetaTable(Connection connection, List<Delete> deletes) throws IOException {
    try(Table table = getIndexMetaHTable(connection)) {
      table.delete(deletes);
    }
    }



  public static boolean checkIndexExists(Connection connection, TableName tableName, ImmutableBytesWritable index) throws IOException {
    boolean exists;
    try(Table table = getIndexMetaHTable(connection)) {
      Get indexGet = new Get(makeIndexRowKey(tableName, index.get()));
      exists = table.exists(indexGet);
    }
    return exists;
  }

  @Override
  public void stop(String why) {
    // Stopping is only a flag; nothing else is released.
    if (isStopped) {
      return;
    }
    this.isStopped = true;
  }

  @Override
  public boolean isStopped() {
    return isStopped;
  }

  public static Map<String, ConcurrentMap<ImmutableBytesWritable, IndexMaintainer>> getAllIndexMetaData(
      Connection conn) throws IOException {
    Map<String, ConcurrentMap<ImmutableBytesWritable, IndexMaintainer>> tableIndexMap
        = new ConcurrentHashMap<>();

    try {
      // The whole meta table is loaded into memory before grouping, so the cost grows with the
      // count of indexes across all tables.
      List<Result> allResults = fullScan(conn);
      for (Result result : allResults) {
        byte[] rowKey = result.getRow();
        Pair<String, byte[]> tableNameAndIndexNamePair = IndexBuildManager.parseIndexRowKey(rowKey);
        String tableName = tableNameAndIndexNamePair.getFirst();
        ConcurrentMap<ImmutableBytesWritable, IndexMaintainer> indexDataMap =
            tableIndexMap.get(tableName);
        // Rows are grouped by the table part of the key, with one map per table holding its
        // indexes by name.
        if(indexDataMap ==null) {
          indexDataMap = new ConcurrentHashMap<>();
          indexDataMap.put(new ImmutableBytesWritable(tableNameAndIndexNamePair.getSecond()),
              parseResultAndGetIndexMetaData(result));
          tableIndexMap.put(tableName, indexDataMap);

        }
        else {
          indexDataMap.put(new ImmutableBytesWritable(tableNameAndIndexNamePair.getSecond()),
            parseResultAndGetIndexMetaData(result));
        }

      }
      return tableIndexMap;

    } catch (TableNotFoundException tnfe) {
      throw tnfe;
    }catch (IOException e) {
      LOGGER.error("Error reloading all IndexMetaData", e);
      throw e;
    }
  }

  public static List<IndexState> getIndicesStateOfTable(Connection connection, TableName tableName) throws IOException {
    List<IndexState> stateList = new ArrayList<>();
    try (Table table = getIndexMetaHTable(connection)) {
      Scan scan = new Scan();
      // The prefix ends with the delimiter, so rows of a table whose name only starts with this
      // name are not counted.
      Filter filter =
          new PrefixFilter(Bytes.add(tableName.getName(), Bytes.toBytes(DELIMITER_STRING)));
      scan.setFilter(filter);
      try (ResultScanner scanner = table.getScanner(scan)) {
        for (Result result : scanner) {
          byte[] indexState = result.getValue(INDEX_META_FAMILY, INDEX_STATE_COLUMN);
          // A row without a state cell or with an empty one fails here, as no check is made before
          // reading the first byte.
          IndexState state = IndexState.get(indexState[0]);
          stateList.add(state);
        }
      }
    }
    return stateList;
  }
}
