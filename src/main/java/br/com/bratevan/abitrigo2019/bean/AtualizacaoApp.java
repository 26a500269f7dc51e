/*
 * Plain holder pairing a table name with an update number.
 */
package br.com.bratevan.abitrigo2019.bean;

@SuppressWarnings("unused")
public class AtualizacaoApp
{
    public String NomeTabela;
    public String AtualizacaoNumero;
}
