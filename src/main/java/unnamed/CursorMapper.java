/*
 * Maps one input to a result chosen by the kind fixed at construction: a checked cast, the rows of
 * the rom_list table as RomEntry objects, one step of a statement, or the first-column integers of
 * every row collected through SetBuilder. Any throwable raised inside apply leaves through rethrow
 * unwrapped, so checked exceptions pass through without being declared.
 */
package unnamed;

import android.net.Uri;

import java.util.ArrayList;

public final class CursorMapper implements Transform {
  @Override
  public final Object apply(Object obj) {
    try {
      SetBuilder ids;
      switch (this.kind) {
        case 0:
          return obj instanceof ContextElement ? (ContextElement) obj : (ContextElement) null;
        case 1:
          DatabaseConnection database = (DatabaseConnection) obj;
          Statement cursor =
              database.prepare("SELECT * FROM rom_list");
          try {
            // Column indexes are looked up once, before stepping, and reused for every row.
            final int nameIndex = BaseExecutor.getColumnIndex(cursor, "name");
            final int uriIndex = BaseExecutor.getColumnIndex(cursor, "uri");
            ArrayList<RomEntry> result = new ArrayList<>();
            while (cursor.step()) {
              RomEntry item = new RomEntry(cursor.isNull(nameIndex) ? null : cursor.getText(nameIndex));
              String uriText;
              if (cursor.isNull(uriIndex)) {
                uriText = null;
              } else {
                uriText = cursor.getText(uriIndex);
              }
              // A NULL uri column leaves uri null instead of being parsed.
              item.uri = uriText == null ? null : Uri.parse(uriText);
              result.add(item);
            }
            return result;
          } finally {
            // Runs even when reading a row fails, so the cursor is closed on every path out of
            // this case.
            cursor.close();
          }
        case 2:
          throw new NotImplementedError();
        case 3:
          Statement statement = (Statement) obj;
          return statement.step();
        default:
          Statement idStatement = (Statement) obj;
          ids = new SetBuilder();
          while (idStatement.step()) {
            // The long is narrowed to int, keeping its low 32 bits, so 4294967297 becomes 1.
            ids.add((int) idStatement.getLong(0));
          }
          return CollectionBuilders.build(ids);
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Rethrows any throwable, checked ones included, without wrapping it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private final int kind;

  public CursorMapper(int kind) {
    this.kind = kind;
  }

  public CursorMapper(QuerySource source) {
    this.kind = 2;
  }
}
