/*
 * Answers GET requests on the servlet's "/" mapping by writing a fixed string to the response
 * body.
 */
package talnevo.servlets

import javax.servlet.annotation.WebServlet
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

/**
 * Under the servlet spec, "/" is the default mapping, so this servlet also gets requests that no
 * other mapping matches.
 */
@WebServlet(name = "Home", value = ["/"])
public class HomeController : HttpServlet() {

    override fun doGet(req: HttpServletRequest, res: HttpServletResponse) : Unit {
        res.writer.write("Home wesh")
    }

}
