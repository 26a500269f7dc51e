/*
 * Callback contract for being told that an update has finished.
 */
package br.com.bratevan.abitrigo2019.interfaces;

public interface DelegateAtividadePrincipal
{
    void avisoAtualizacaoAcabou();
}
