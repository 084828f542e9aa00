/*
 * Stores saved PostgreSQL connection profiles as a JSON array in private SharedPreferences, with
 * each password sealed by AES-GCM under an Android Keystore key. It also runs SQL through psql and
 * parses psql's CSV output into a list of QueryResult. The storage methods and runQuery cast
 * context to different types, so one instance serves either storage or queries, depending on the
 * constructor kind. listConnections opens passwords as it reads, and saveConnection seals every
 * entry again on each write. buildPsqlArgs and buildPsqlEnv together turn a ConnectionConfig into
 * the psql command line and its environment.
 */
package app.postgres;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.drmasnavi.belvatro.R;

import collections.CollectionUtils;
import kotlin.collections.CollectionsKt;
import ranges.IndexRange;
import ranges.SteppedRange;
import ranges.SteppedRangeIterator;
import runtime.Checks;
import text.StringUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConnectionStore {
   // A PostgresController when built with kind 1, otherwise the Context.
   public final Object context;

   /**
    * A null context is rejected on both branches. A kind of 1 builds a PostgresController, and any
    * other kind keeps the Context.
    */
   public ConnectionStore(Context context, int kind) {
      switch (kind) {
          case 1:
              Checks.checkNotNullParameter(context, "context");
              this.context = new PostgresController(context);
              new ServerSettings(context);
              return;
      }
      Checks.checkNotNullParameter(context, "context");
      this.context = context;
   }

   /**
    * -X skips psqlrc, ON_ERROR_STOP=1 makes psql exit nonzero at the first error, and
    * --no-password means psql never prompts. Without a password a login that needs one fails
    * rather than waiting for input. The port is passed as its decimal string.
    */
   public static ArrayList buildPsqlArgs(ConnectionConfig config) {
      return CollectionsKt.arrayListOf(new String[]{"-X", "-h", config.host, "-p", String.valueOf(config.port), "-U", config.user, "-d", config.database, "-v",
              "ON_ERROR_STOP=1", "--no-password"});
   }

   /**
    * PGPASSWORD is set only for a non-null, non-empty password, and PGSSLMODE=require only when
    * ssl is on. PGCLIENTENCODING is always UTF8, so output arrives as UTF-8.
    */
   public static HashMap buildPsqlEnv(ConnectionConfig config) {
      HashMap env = new HashMap();
      String password = config.password;
      if (password != null) {
         CharSequence missing = password;
         // A non-empty password clears missing, and a cleared missing is the condition for putting
         // PGPASSWORD. An empty password therefore sets nothing.
         if (password.length() != 0) {
            missing = null;
         }

         if (missing == null) {
            env.put("PGPASSWORD", config.password);
         }
      }

      if (config.ssl) {
         env.put("PGSSLMODE", "require");
      }

      env.put("PGCLIENTENCODING", "UTF8");
      return env;
   }

   /**
    * Returns the AES key under this alias, or generates one for encryption and decryption on first
    * use. Randomized encryption makes the key store pick each IV, which is why
    * encryptPassword reads it back from the cipher. A different alias yields a new key, and every
    * stored envelope then fails to open.
    */
   public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      KeyStore.Entry entry = keyStore.getEntry("belvatro.conn.v1", null);
      KeyStore.SecretKeyEntry secretEntry;
      // An entry of any other type under this alias counts as absent, and a new key is generated.
      if (entry instanceof KeyStore.SecretKeyEntry) {
         secretEntry = (KeyStore.SecretKeyEntry)entry;
      } else {
         secretEntry = null;
      }

      if (secretEntry != null) {
         SecretKey secretKey = secretEntry.getSecretKey();
         Checks.checkNotNullExpressionValue(secretKey, "getSecretKey(...)");
         return secretKey;
      } else {
         // The generated key stays in the Android Keystore under the alias, so later calls find it
         // and return it instead of generating again.
         KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
         generator.init((new KeyGenParameterSpec.Builder("belvatro.conn.v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setRandomizedEncryptionRequired(true).build());
         SecretKey key = generator.generateKey();
         Checks.checkNotNullExpressionValue(key, "generateKey(...)");
         return key;
      }
   }

   /**
    * Returns an empty list when nothing is saved, or when any entry lacks id, name or host. A
    * single bad entry therefore drops the whole list, because the catch covers the full loop.
    */
   public List listConnections() {
      String json = ((Context)this.context).getSharedPreferences("belvatro.connections", Context.MODE_PRIVATE).getString("connections", null);
      List empty = CollectionsKt.emptyList();
      if (json != null) {
         try {
            JSONArray array = new JSONArray(json);
            int length = array.length();
            SteppedRange indices;
            if (length <= Integer.MIN_VALUE) {
               indices = IndexRange.EMPTY;
            } else {
               // For a length of 3 the range is 0..2 with step 1, which visits each array index
               // once.
               indices = new IndexRange(0, length - 1, 1);
            }

            ArrayList connections = new ArrayList(CollectionUtils.sizeOrDefault(indices));
            Iterator iterator = indices.iterator();

            while (((SteppedRangeIterator)iterator).hasMore) {
               // Advances the range iterator by hand.
               SteppedRangeIterator rangeIterator = (SteppedRangeIterator)iterator;
               int index = rangeIterator.nextValue;
               // Reaching last clears hasMore, so the loop ends after this item; any other index
               // advances by step. With a length of 3 the values run 0, 1, 2, and the loop stops
               // after 2.
               if (index == rangeIterator.last) {
                  if (!rangeIterator.hasMore) {
                     throw new NoSuchElementException();
                  }
                  rangeIterator.hasMore = false;
               } else {
                  rangeIterator.nextValue = rangeIterator.step + index;
               }

               JSONObject object = array.getJSONObject(index);
               String id = object.getString("id");
               Checks.checkNotNullExpressionValue(id, "getString(...)");
               String name = object.getString("name");
               Checks.checkNotNullExpressionValue(name, "getString(...)");
               String host = object.getString("host");
               Checks.checkNotNullExpressionValue(host, "getString(...)");
               // A missing port takes PostgresController.DEFAULT_PORT, and a missing database or
               // user takes "postgres".
               int port = object.optInt("port", PostgresController.DEFAULT_PORT);
               String database = object.optString("database", "postgres");
               Checks.checkNotNullExpressionValue(database, "optString(...)");
               String user = object.optString("user", "postgres");
               Checks.checkNotNullExpressionValue(user, "optString(...)");
               String password = object.optString("pw", "");
               Checks.checkNotNull(password);
               // An empty pw means no password was saved. A non-empty one is opened, and if
               // decryptPassword fails the password is null rather than an error.
               if (password.length() <= 0) {
                  password = null;
               }

               if (password != null) {
                  password = decryptPassword(password);
               } else {
                  password = null;
               }

               boolean ssl = object.optBoolean("ssl", false);
               boolean local = object.optBoolean("local", false);
               connections.add(new ConnectionConfig(id, name, host, port, database, user, password, ssl, local));
            }

            return connections;
         } catch (Throwable failure) {
            Log.e("ConnectionStore", "list failed", failure);
            return empty;
         }
      }

      return empty;
   }

   public ConnectionConfig localConnection() {
      Context context = (Context)this.context;
      ServerSettings settings = new ServerSettings(context);
      String name = context.getString(R.string.conn_local_name);
      Checks.checkNotNullExpressionValue(name, "getString(...)");
      int port = settings.getPort();
      String user = settings.getSuperuser();
      Iterator iterator = listConnections().iterator();
      Object found;
      // Scans for the first saved entry whose id is "local". When the list runs out, found is left
      // null.
      do {
         if (!iterator.hasNext()) {
            found = null;
            break;
         }
         found = iterator.next();
      } while (!Checks.areEqual(((ConnectionConfig)found).id, "local"));

      ConnectionConfig saved = (ConnectionConfig)found;
      // With no saved local entry, the profile has a null password, so buildPsqlEnv sets no
      // PGPASSWORD.
      String password = saved != null ? saved.password : null;
      return new ConnectionConfig("local", name, "127.0.0.1", port, "postgres", user, password, false, true);
   }

   /**
    * The connection the console opens on: the local server, which always exists.
    */
   public ConnectionConfig getActive() {
      return localConnection();
   }

   /** Splits SQL at the semicolons that stand outside quotes, dollar quotes and comments. */
   static List<String> splitStatements(String sql) {
      ArrayList<String> statements = new ArrayList<>();
      int start = 0;
      int i = 0;
      while (i < sql.length()) {
         char c = sql.charAt(i);
         // The scan jumps to the matching closing quote, and an unclosed quote consumes the rest
         // of the text. A doubled quote such as 'it''s' closes the string and opens it again, so
         // the string is still skipped as a whole.
         if (c == '\'' || c == '"') {
            int close = sql.indexOf(c, i + 1);
            i = close < 0 ? sql.length() : close + 1;
         } else if (sql.startsWith("--", i)) {
            int close = sql.indexOf('\n', i);
            i = close < 0 ? sql.length() : close + 1;
         } else if (sql.startsWith("/*", i)) {
            int close = sql.indexOf("*/", i + 2);
            i = close < 0 ? sql.length() : close + 2;
         } else if (c == '$' && sql.substring(i).matches("(?s)\\$[A-Za-z_0-9]*\\$.*") && (i == 0 || !Character.isLetterOrDigit(sql.charAt(i - 1)))) {
            // The tag runs up to and including the second $. The scan then jumps past the next
            // occurrence of the same tag, or to the end of the text if there is none.
            String tag = sql.substring(i, sql.indexOf('$', i + 1) + 1);
            int close = sql.indexOf(tag, i + tag.length());
            i = close < 0 ? sql.length() : close + tag.length();
         } else {
            // Each statement keeps its own semicolon. For example, "select 1; select 2;" yields
            // "select 1;" and " select 2;".
            if (c == ';') {
               statements.add(sql.substring(start, i + 1));
               start = i + 1;
            }
            i++;
         }
      }
      // Text after the last semicolon becomes a final statement. Blank pieces, such as whitespace
      // after a trailing ";", are then removed.
      statements.add(sql.substring(start));
      statements.removeIf(StringUtils::isBlank);
      // When every piece is blank, the original sql is kept as the only statement, so empty input
      // still gives one -c.
      if (statements.isEmpty()) {
         statements.add(sql);
      }
      return statements;
   }

   /**
    * Splits one CSV line on commas outside quotes. An empty field becomes null. For example,
    * a,,"b""c" yields "a", null and b"c.
    */
   public static ArrayList parseCsvLine(String line) {
      ArrayList fields = new ArrayList();
      StringBuilder builder = new StringBuilder();
      int i = 0;
      int quoted = 0;
      String value;
      while (true) {
         int length = line.length();
         value = null;
         if (i >= length) {
            break;
         }

         char c = line.charAt(i);
         int next;
         // A doubled quote counts as a literal quote only inside a quoted field. Outside one, each
         // quote just toggles the quoted state.
         if (quoted != 0 && c == '"' && (next = i + 1) < line.length() && line.charAt(next) == '"') {
            // Doubled quote inside a quoted field.
            builder.append('"');
            i = next;
         } else if (c == '"') {
            quoted ^= 1;
         } else if (c == ',' && quoted == 0) {
            String field = builder.toString();
            if (field.length() != 0) {
               value = field;
            }
            fields.add(value);
            builder.setLength(0);
         } else {
            builder.append(c);
         }
         i++;
      }

      // value is null when the loop exits, so an empty last field, as in "a,", is added as null.
      String last = builder.toString();
      fields.add(last.length() != 0 ? last : value);
      return fields;
   }

   /**
    * Needs an instance built with kind 1, because context is cast to PostgresController here.
    * maxRows caps the rows kept for each result separately.
    */
   public List runQuery(ConnectionConfig config, String sql, int maxRows) {
      ArrayList args = buildPsqlArgs(config);
      args.add("--csv");
      // psql's CSV output has no line between the results of one -c, so each statement gets its
      // own -c, with an empty \echo between them as the blank line that separates results.
      // psql commits each -c on its own, so several run in one transaction, undone at an error.
      List<String> statements = splitStatements(sql);
      if (statements.size() > 1) {
         args.add("--single-transaction");
      }
      boolean first = true;
      for (String statement : statements) {
         if (!first) {
            args.add("-c");
            args.add("\\echo");
         }
         args.add("-c");
         args.add(statement);
         first = false;
      }
      HashMap env = buildPsqlEnv(config);
      ExecResult result = PostgresController.exec((PostgresController)this.context, args, env, 0L);
      boolean success = result.isSuccess();
      List empty = CollectionsKt.emptyList();
      String stdout = result.stdout;
      // On failure the text is taken from stderr, then from stdout, then "psql exit N". It comes
      // back as a single message-only result that has no columns.
      if (!success) {
         String error = StringUtils.trim(result.stderr).toString();
         if (StringUtils.isBlank(error)) {
            error = StringUtils.trim(stdout).toString();
         }

         Log.e("Psql", "psql failed: " + error);
         String message = StringUtils.isBlank(error) ? "psql exit " + result.exitCode : error;
         List single = Collections.singletonList(new QueryResult(empty, empty, message, false, 8));
         Checks.checkNotNullExpressionValue(single, "singletonList(...)");
         return single;
      }

      boolean truncated = result.captureTruncated;
      if (truncated) {
         // Drops the partial line left after the cut.
         int lastNewline = StringUtils.lastIndexOf(stdout, '\n');
         if (lastNewline >= 0) {
            stdout = stdout.substring(0, lastNewline);
         } else {
            stdout = "";
         }
      }

      ArrayList results = new ArrayList();
      ArrayList blocks = new ArrayList();
      ArrayList block = new ArrayList();
      // Lines are split on newline before CSV parsing, so a quoted cell holding a newline spreads
      // over several lines; while a quote is open, the next line is joined back on. Trailing
      // carriage returns are stripped for CRLF output.
      String open = null;
      for (String rawLine : (List<String>)StringUtils.split(stdout, new String[]{"\n"})) {
         if (open != null) {
            rawLine = open + "\n" + rawLine;
            open = null;
         }
         int end = rawLine.length();
         while (end > 0 && rawLine.charAt(end - 1) == '\r') {
            end--;
         }

         String line = rawLine.substring(0, end);
         // Blank lines separate the output of separate statements.
         if (StringUtils.isBlank(line)) {
            if (!block.isEmpty()) {
               blocks.add(block);
               block = new ArrayList();
            }
            continue;
         }

         // An odd count of quotes leaves a quoted cell open at the line's end.
         if ((line.length() - line.replace("\"", "").length()) % 2 != 0) {
            open = rawLine;
            continue;
         }
         block.add(line);
      }

      // The output may not end in a blank line, so the last block is flushed here.
      if (!block.isEmpty()) {
         blocks.add(block);
      }

      for (List lines : (ArrayList<List>)blocks) {
         if (!lines.isEmpty()) {
            // A one-line block that reads as a command tag (upper-case words, then counts, such as
            // "INSERT 0 1") becomes a message-only result; any other is the header of a result
            // with no rows.
            if (lines.size() == 1 && ((String)lines.get(0)).matches("[A-Z]+( [A-Z]+)*( [0-9]+)*")) {
               results.add(new QueryResult(empty, empty, (String)lines.get(0), false, 8));
               continue;
            }

            // The first line of a block is its header, and every later line is a candidate row.
            ArrayList header = parseCsvLine((String)lines.get(0));
            ArrayList rows = new ArrayList();
            int size = lines.size();
            int row = 1;
            boolean limited;
            while (true) {
               if (row >= size) {
                  limited = false;
                  break;
               }

               // The end of the block is checked before the cap, so limited is set only when rows
               // remain past maxRows. With maxRows 2 and a header plus 2 rows, limited stays
               // false; with 3 rows, it becomes true.
               if (rows.size() >= maxRows) {
                  limited = true;
                  break;
               }

               ArrayList cells = parseCsvLine((String)lines.get(row));
               // A line whose cell count differs from the header is skipped and does not count
               // toward maxRows.
               if (cells.size() == header.size()) {
                  rows.add(cells);
               }
               row++;
            }

            ArrayList columns = new ArrayList(CollectionUtils.sizeOrDefault(header));
            for (String column : (ArrayList<String>)header) {
               // Empty header cells come back from parseCsvLine as null, and they become "" column
               // names here.
               if (column == null) {
                  column = "";
               }
               columns.add(column);
            }

            results.add(new QueryResult(columns, rows, null, limited, 4));
         }
      }

      if (truncated) {
         // The cut is in the last block, so the last result that has columns is marked truncated.
         int index = results.size() - 1;
         // index follows the element that previous() just returned. It starts at size - 1 and
         // drops by one for each result without columns. It ends on the last result that has
         // columns, or at -1 when there is none.
         ListIterator iterator = results.listIterator(results.size());
         while (true) {
            if (iterator.hasPrevious()) {
               if (((QueryResult)iterator.previous()).columns.isEmpty()) {
                  index--;
                  continue;
               }
            } else {
               index = -1;
            }

            if (index >= 0) {
               QueryResult found = (QueryResult)results.get(index);
               List columns = found.columns;
               List rows = found.rows;
               results.set(index, new QueryResult(columns, rows, found.message, true));
            }
            break;
         }
      }

      // A run that prints nothing still returns one result, the message "OK".
      if (results.isEmpty()) {
         results.add(new QueryResult(empty, empty, "OK", false, 8));
      }

      return results;
   }

   /**
    * An entry with the same id is removed and config is appended, so an updated profile moves to
    * the end of the list. Entries come from listConnections, so when that returns empty, the
    * stored array holds only config afterwards.
    */
   public void saveConnection(ConnectionConfig config) {
      try {
         Iterable saved = this.listConnections();
         ArrayList kept = new ArrayList();
         for (Object item : saved) {
            if (!((ConnectionConfig)item).id.equals(config.id)) {
               kept.add(item);
            }
         }

         ArrayList updated = new ArrayList(kept);
         updated.add(config);
         JSONArray array = new JSONArray();
         for (ConnectionConfig entry : (ArrayList<ConnectionConfig>)updated) {
            JSONObject object = new JSONObject();
            object.put("id", entry.id);
            object.put("name", entry.name);
            object.put("host", entry.host);
            object.put("port", entry.port);
            object.put("database", entry.database);
            object.put("user", entry.user);
            String password = entry.password;
            String sealed;
            // A null or empty password is stored as "". A failed seal also yields "", because
            // encryptPassword returns "". Either way it reads back as no password.
            if (password != null) {
               if (password.length() <= 0) {
                  password = null;
               }

               if (password != null) {
                  sealed = encryptPassword(password);
                  if (sealed == null) {
                     sealed = "";
                  }
               } else {
                  sealed = "";
               }
            } else {
               sealed = "";
            }

            object.put("pw", sealed);
            object.put("ssl", entry.ssl);
            object.put("local", entry.local);
            array.put(object);
         }

         ((Context)this.context).getSharedPreferences("belvatro.connections", Context.MODE_PRIVATE).edit().putString("connections", array.toString()).apply();
      } catch (Throwable thrown) {
         // Checked exceptions from JSON or the keystore leave this method unwrapped, even though
         // none are declared.
         throw rethrow(thrown);
      }
   }

   /**
    * Saves the local profile with the current settings. localConnection later takes only the
    * password from it.
    */
   public void saveLocalPassword(String password) {
      Checks.checkNotNullParameter(password, "password");
      Context context = (Context)this.context;
      ServerSettings settings = new ServerSettings(context);
      String name = context.getString(R.string.conn_local_name);
      Checks.checkNotNullExpressionValue(name, "getString(...)");
      int port = settings.getPort();
      String user = settings.getSuperuser();
      this.saveConnection(new ConnectionConfig("local", name, "127.0.0.1", port, "postgres", user, password, false, true));
   }

   /**
    * The envelope is base64(iv), a colon, then base64(ciphertext with its GCM tag), both without
    * line wraps. Base64 never contains ':', so decryptPassword can split on it. Returns
    * "" on any failure.
    */
   public static String encryptPassword(String plain) {
      try {
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
         // The IV has to be read after init, because the keystore picks it.
         byte[] iv = cipher.getIV();
         byte[] bytes = plain.getBytes(StandardCharsets.UTF_8);
         Checks.checkNotNullExpressionValue(bytes, "getBytes(...)");
         byte[] sealed = cipher.doFinal(bytes);
         StringBuilder builder = new StringBuilder();
         builder.append(Base64.encodeToString(iv, Base64.NO_WRAP));
         builder.append(':');
         builder.append(Base64.encodeToString(sealed, Base64.NO_WRAP));
         return builder.toString();
      } catch (Throwable failure) {
         Log.e("ConnectionStore", "seal failed", failure);
         return "";
      }
   }

   /**
    * Returns null when the envelope does not split into exactly two parts, and when decoding or
    * GCM authentication fails, for example after the key is replaced.
    */
   public static String decryptPassword(String envelope) {
      try {
         List parts = StringUtils.split(envelope, new String[]{":"});
         if (parts.size() == 2) {
            byte[] iv = Base64.decode((String)parts.get(0), Base64.NO_WRAP);
            byte[] sealed = Base64.decode((String)parts.get(1), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length has to match the length of the tag that encryptPassword
            // appended.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, iv));
            byte[] plain = cipher.doFinal(sealed);
            Checks.checkNotNullExpressionValue(plain, "doFinal(...)");
            return new String(plain, StandardCharsets.UTF_8);
         }
      } catch (Throwable failure) {
         Log.e("ConnectionStore", "open failed (key rotated?)", failure);
      }

      return null;
   }

   // Rethrows any throwable unchanged without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is erased, so the original throwable propagates as-is. The RuntimeException
      // return type lets callers write throw rethrow(...).
      throw (T) thrown;
   }
}
