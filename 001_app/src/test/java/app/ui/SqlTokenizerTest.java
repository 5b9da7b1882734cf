package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The lexer states behind QueryParser: the outer join "*=" is one comparison token, strings keep
 * their case and doubled quotes, comments are skipped; IS [NOT] NULL parses as a comparison.
 */
class SqlTokenizerTest {

  static String tokens(String sql) {
    SqlTokenizer t = new SqlTokenizer();
    t.setInput(sql);
    StringBuilder sb = new StringBuilder();
    for (SqlToken k = t.next(); k.getCode() != 101; k = t.next())
      sb.append(k.getCode()).append(':').append(k).append(' ');
    return sb.toString().trim();
  }

  @Test
  void outerJoinOperatorIsOneToken() {
    assertEquals("59:A.X 74:*= 59:B.Y 4:AND 59:N 74:<= 62:3 57:*",
        tokens("a.x*=b.y AND n<=3 -- comentario\n *"));
    assertEquals("14:It's 19:, 63:12.5 67:?", tokens("'It''s', 12.5 ?"));
  }

  @Test
  void isNullParsesAsComparisonWithNull() {
    assertEquals("[UPDATE, EMPRESAS, SET, [[GRUPO, [?]]], WHERE, [GRUPO, NULL, =, CODIGO, ?, =, AND]]",
        new QueryParser().parse("UPDATE EMPRESAS SET GRUPO=? WHERE GRUPO IS NULL AND CODIGO=?").toString());
    assertEquals("[SELECT, [[A]], FROM, [[T]], WHERE, [B, NULL, <>]]",
        new QueryParser().parse("SELECT A FROM T WHERE B IS NOT NULL").toString());
  }
}
